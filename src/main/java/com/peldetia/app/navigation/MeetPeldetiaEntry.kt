/*
 * Shows the first-run tour. Back clears the pending-tour flag before leaving, so the flag is
 * cleared whether the exit pops an earlier entry or builds a fresh Home.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.MeetPeldetiaRoute
import com.peldetia.app.screens.settings.PeldetiaSettings

/** The settings whose pending-tour flag the tour clears, the controller, and the SOS action. */
internal class MeetPeldetiaEntry(
    val settings: PeldetiaSettings,
    val navController: NavHostController,
    val openSos: () -> Unit,
)

/**
 * The first-run "meet Peldetia" destination's composable used by [PeldetiaNavHost].
 * Leaving the tour clears the pending flag and returns to Home; the open-SOS
 * action is passed through to the route.
 */
@Composable
internal operator fun MeetPeldetiaEntry.invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Leaving the tour pops back; if nothing is left to pop, Home becomes the
    // new root.
    val finishTourToHome: () -> Unit = {
        // Clear the pending flag before navigating.
        settings.setWelcomeTourPending(false)
        if (!navController.popBackStack()) {
            // This is reached only when there is nothing below the tour to pop back to. Popping
            // the graph id inclusively removes every entry, so Home becomes the only entry.
            navController.navigate(PeldetiaDestination.Home.route) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }
    // openSos is passed through unchanged; only Back is wrapped here.
    MeetPeldetiaRoute(
        onFinished = finishTourToHome,
        onSos = openSos,
    )
}
