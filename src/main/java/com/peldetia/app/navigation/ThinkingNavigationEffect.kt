/*
 * Effect body that moves from the listening destination to thinking when the voice pipeline phase
 * is PROCESSING; every other phase does nothing.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.peldetia.core.voice.VoicePipelinePhase
import kotlinx.coroutines.CoroutineScope

internal class ThinkingNavigationEffect(
    private val navController: NavHostController,
    private val phase: State<VoicePipelinePhase>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (phase.value == VoicePipelinePhase.PROCESSING) {
            navController.navigate(PeldetiaDestination.Thinking.route) {
                // Removing Listening inclusively leaves no listening screen to return to, and
                // single top stops repeated runs from stacking Thinking entries.
                popUpTo(PeldetiaDestination.Listening.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
