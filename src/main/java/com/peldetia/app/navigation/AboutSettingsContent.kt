/*
 * Builds the about destination by passing the version name and the companion-AI flag straight to
 * the screen. Four remembered callbacks either open the Privacy, Terms and Cookies routes or pop
 * back. Each callback is keyed on navController, so it is rebuilt only when the controller
 * changes.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.AboutSettingsScreen

/** Wires [AboutSettingsScreen]: the app version and the companion-AI gating flag. */
internal class AboutSettingsContent(
    private val appVersionName: String,
    private val companionAiAvailable: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // A plain navigate pushes the document route on top of About, so Back from that document
        // returns here.
        val onOpenPrivacy = remember(navController) { { navController.navigate(PeldetiaDestination.Privacy.route) } }
        val onOpenTerms = remember(navController) { { navController.navigate(PeldetiaDestination.Terms.route) } }
        val onOpenCookies = remember(navController) { { navController.navigate(PeldetiaDestination.Cookies.route) } }
        // The explicit () -> Unit type makes the lambda discard the Boolean that popBackStack
        // returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AboutSettingsScreen(
            versionName = appVersionName,
            smartRepliesConfigured = companionAiAvailable,
            onOpenPrivacy = onOpenPrivacy,
            onOpenTerms = onOpenTerms,
            onOpenCookies = onOpenCookies,
            onBack = onBack,
        )
    }
}
