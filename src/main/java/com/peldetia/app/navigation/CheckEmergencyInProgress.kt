/*
 * Picks the opening screen of the SOS flow from a single look at the latest emergency snapshot,
 * then navigates once.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController

import com.peldetia.core.emergencyengine.EmergencySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the active emergency screen if the first snapshot (awaited for up to 1.5 s) shows an emergency
 * underway, otherwise the SOS choice screen.
 */
internal suspend fun checkEmergencyInProgress(
    emergencySnapshots: Flow<EmergencySnapshot?>,
    navController: NavHostController,
) {
    val isEmergencyInProgress =
        withTimeoutOrNull(SOS_STATE_READ_TIMEOUT_MILLIS) {
            // first() stops collecting after one emission, so the flow is read only once.
            emergencySnapshots.first()
        }?.state in EMERGENCY_IN_PROGRESS
    onMainThread {
        navController.navigate(
            if (isEmergencyInProgress) {
                PeldetiaDestination.EmergencyActive.route
            } else {
                PeldetiaDestination.SosChoice.route
            },
            ) { launchSingleTop = true }
    }
}
