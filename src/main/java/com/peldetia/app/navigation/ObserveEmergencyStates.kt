/*
 * Drives navigation from emergency state changes by mapping snapshots to states and handing
 * EmergencyStateCollector only values that differ from the last.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController

import com.peldetia.core.emergencyengine.EmergencySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeEmergencyStates(
    emergencySnapshots: Flow<EmergencySnapshot?>,
    navController: NavHostController,
) {
    EmergencyStateMappedFlow(emergencySnapshots)
        .distinctUntilChanged()
        .collect(EmergencyStateCollector(navController))
}
