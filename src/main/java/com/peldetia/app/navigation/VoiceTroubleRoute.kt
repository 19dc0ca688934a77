/*
 * Shows the voice trouble screen with a reason chosen from connectivity and the coordinator's last
 * turn result, and routes the screen's actions. Both retry paths remove the trouble entry from the
 * back stack, so it cannot be returned to.
 */
package com.peldetia.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.ai.NetworkStatus
import com.peldetia.feature.companion.CompanionTurnResult
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.companion.TroubleReason
import com.peldetia.feature.companion.VoiceTroubleScreen

internal class VoiceTroubleRoute(
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val networkStatus: NetworkStatus,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
        val lastResult by companionCoordinator.lastResult.collectAsState()
        val transcript by companionCoordinator.transcript.collectAsState()
        // Offline is checked first, so with no network the reason is Offline even if the last
        // reply was blocked. isOnline() is read only when lastResult or the networkStatus instance
        // changes, not on every recomposition.
        val reason = remember(lastResult, networkStatus) {
            when {
                !networkStatus.isOnline() -> TroubleReason.Offline
                lastResult is CompanionTurnResult.ResponseBlocked -> TroubleReason.ReplyBlocked
                else -> TroubleReason.AssistantUnavailable
            }
        }
        // Remembered per navController so one lambda serves both the back button and the emergency
        // action.
        val retry = remember(navController) {
            {
                // Replace the trouble entry with a fresh companion screen.
                navController.navigate(PeldetiaDestination.EmergencyCompanion.route) {
                    // The inclusive flag removes the trouble entry itself, so pressing back on the
                    // companion screen skips past it.
                    popUpTo(PeldetiaDestination.Trouble.route) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        BackHandler { retry() }
        VoiceTroubleScreen(
            reason = reason,
            onRetryVoice = {
                navController.navigate(PeldetiaDestination.Listening.route) {
                    // The voice retry goes straight to listening and likewise drops the trouble
                    // entry.
                    popUpTo(PeldetiaDestination.Trouble.route) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onEmergency = retry,
        )
    }
}
