/*
 * Shows a generic screen for the destination held on the receiver, with a Back action that pops
 * the current entry.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.screens.PlaceholderScreen

/** What a placeholder destination shows, and the controller its Back pops. */
internal class PlaceholderEntry(
    val destination: PeldetiaDestination,
    val navController: NavHostController,
)

/**
 * A placeholder entry for an [com.peldetia.app.navigation.PeldetiaDestination].
 * It shows the placeholder screen for its own [destination]. Back pops the stack.
 */
@Composable
internal operator fun PlaceholderEntry.invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The popBackStack result is ignored, so nothing else happens if no entry can be popped.
    PlaceholderScreen(
        destination = destination,
        onBack = { navController.popBackStack() },
    )
}
