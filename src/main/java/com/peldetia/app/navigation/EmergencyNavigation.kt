/*
 * Suspends until the snapshot flow reports an emergency in progress, then performs a single
 * navigation on the main thread.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController

import com.peldetia.core.emergencyengine.EmergencySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Waits until an emergency is in progress; then, on the main thread, replaces the SOS choice
 * screen with the active-emergency screen if the user is still on it.
 */
internal suspend fun watchEmergencyNavigation(emergencySnapshots: Flow<EmergencySnapshot?>, navController: NavHostController) {
    emergencySnapshots.first { snapshot -> snapshot?.state in EMERGENCY_IN_PROGRESS }
    onMainThread {
        // first has already finished, so this check runs once. If the user has left the choice
        // screen by then, nothing navigates.
        val onChoice = navController.currentDestination?.route ==
            PeldetiaDestination.SosChoice.route
        if (onChoice) {
            navController.navigate(PeldetiaDestination.EmergencyActive.route) {
                // Popping SosChoice inclusively makes Back from the active screen skip the choice
                // screen. launchSingleTop prevents stacking a second EmergencyActive.
                popUpTo(PeldetiaDestination.SosChoice.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
