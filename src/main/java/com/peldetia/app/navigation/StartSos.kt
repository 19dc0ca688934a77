/*
 * Chains the caller's choice callback with the controller's trigger and turns the outcome into
 * either navigation or a dial, doing all UI work inside onMainThread.
 */
package com.peldetia.app.navigation

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.core.uistate.SosResult

import java.util.concurrent.CancellationException

/** Starts SOS; if that fails, falls back to dialing 911. */
internal suspend fun startSos(
    onSosHelpChosen: suspend (IncidentType) -> Unit,
    kind: IncidentType,
    emergencyController: EmergencyController,
    navController: NavHostController,
    onCallService: (String) -> Unit,
    sosChoiceAttempt: MutableState<Int>,
) {
    val result: SosResult? =
        try {
            // If onSosHelpChosen throws, triggerSos is never called and the dialer fallback runs.
            onSosHelpChosen(kind)
            emergencyController.triggerSos()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("PeldetiaNavHost", "SOS failed to start; opening the dialer on 911 anyway", error)
            null
        }
    when (result) {
        is SosResult.Activated,
        is SosResult.AlreadyInProgress,
            -> {
            onMainThread {
                // Skips navigating when the active screen is already shown, so a repeated trigger
                // does not rebuild it.
                if (navController.currentDestination?.route != PeldetiaDestination.EmergencyActive.route) {
                    navController.navigate(PeldetiaDestination.EmergencyActive.route) {
                        // Removing SosChoice from the back stack means going back from the active
                        // screen does not return to the choice.
                        popUpTo(PeldetiaDestination.SosChoice.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }

        null,
            -> {
            onMainThread {
                onCallService(EMERGENCY_NUMBER)
                // Bumps the attempt count, e.g. from 0 to 1, so readers of sosChoiceAttempt see a
                // new value after each failure.
                sosChoiceAttempt.value = sosChoiceAttempt.value + 1
            }
        }
    }
}
