/*
 * Shows general settings with back navigation and tells the screen whether Welcome will show again.
 * It will while welcome is unfinished, and also after the user reopens Welcome from this screen.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.GeneralSettingsScreen

/** General settings (routed, with back); reopens Welcome on demand. */
internal class GeneralSettingsRouteContent(
    private val openProfile: () -> Unit,
    private val settings: PeldetiaSettings,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This is captured once, on first composition, and never re-read, so the later write to
        // welcomeCompleted does not change it; the separate reopen flag covers that case.
        val welcomeNotDone = remember { !settings.welcomeCompleted }
        // Set when the user reopens Welcome during this screen's lifetime.
        var showWelcomeReopen by rememberSaveable { mutableStateOf(false) }
        // For example, if welcome is already done, welcomeNotDone is false and visibility follows
        // the reopen flag: false until the reopen tap, then true.
        val showWelcome = if (welcomeNotDone) true else showWelcomeReopen
        // launchSingleTop stops repeated taps from stacking duplicate Meet Peldetia entries when it
        // is already on top.
        GeneralSettingsScreen(onOpenProfile = openProfile, onShowWelcomeAgain = {
            settings.welcomeCompleted = false
            showWelcomeReopen = true
        }, welcomeWillShowAgain = showWelcome, onMeetPeldetiaAgain = { navController.navigate(PeldetiaDestination.MeetPeldetia.route) { launchSingleTop = true } }, onBack = { navController.popBackStack() })
    }
}
