/*
 * Collects emergency engine states and navigates to the active emergency screen when the state
 * becomes EMERGENCY_ACTIVE; no navigation happens if that screen is already current.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController
import com.peldetia.core.emergencyengine.EmergencyState
import kotlinx.coroutines.flow.FlowCollector

internal class EmergencyStateCollector(
    private val navController: NavHostController,
) : FlowCollector<EmergencyState?> {
    override suspend fun emit(value: EmergencyState?) {
        val currentRoute = navController.currentDestination?.route
        if (value == EmergencyState.EMERGENCY_ACTIVE && currentRoute != PeldetiaDestination.EmergencyActive.route) {
            navController.navigate(PeldetiaDestination.EmergencyActive.route) {
                // Coming from the SOS choice screen, that entry is popped so back does not return
                // to the choice; from any other screen the back stack is kept.
                if (currentRoute == PeldetiaDestination.SosChoice.route) {
                    popUpTo(PeldetiaDestination.SosChoice.route) { inclusive = true }
                }
                launchSingleTop = true
            }
        }
    }
}
