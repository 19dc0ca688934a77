/*
 * Waits while the voice pipeline is processing, then replaces itself with the next screen. On a
 * phase change the effect picks Speaking for the speaking phase, Trouble if the last result was a
 * blocked response, and otherwise the companion screen. Back and stop cancel the voice turn and
 * pop the stack instead. A shared flag lets only the first exit run.
 */
package com.peldetia.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.feature.companion.CompanionTurnResult
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.companion.VoiceThinkingScreen

/** Thinking state: Peldetia is processing. */
@Composable
internal fun AnimatedContentScope.ThinkingScreenContent(
    entry: NavBackStackEntry,
    companionCoordinator: EmergencyCompanionCoordinator,
    navController: NavHostController,
    onCancelVoiceTurn: () -> Unit,
    companionAiAvailable: Boolean,
) {
    val phase by companionCoordinator.phase.collectAsState()
    val lastResult by companionCoordinator.lastResult.collectAsState()
    val leaving = remember { mutableStateOf(false) }

    // The effect is keyed on phase only, and lastResult is read when it runs. If the phase is
    // already past processing on first composition, navigation happens at once.
    LaunchedEffect(phase) {
        if (phase != VoicePipelinePhase.PROCESSING && !leaving.value) {
            leaving.value = true
            val target = if (phase == VoicePipelinePhase.SPEAKING) {
                PeldetiaDestination.Speaking.route
            } else if (lastResult is CompanionTurnResult.ResponseBlocked) {
                PeldetiaDestination.Trouble.route
            } else {
                PeldetiaDestination.EmergencyCompanion.route
            }
            navController.navigate(target) {
                // Removing the Thinking entry stops back on the next screen from returning here.
                popUpTo(PeldetiaDestination.Thinking.route) {
                    inclusive = true
                }
                launchSingleTop = true
            }
        }
    }

    val onBack = remember(onCancelVoiceTurn, navController) {
        {
            // Back is ignored once the automatic exit has started, so a cancel is never paired
            // with a forward navigation.
            if (!leaving.value) {
                leaving.value = true
                onCancelVoiceTurn()
                navController.popBackStack()
            }
        }
    }
    BackHandler { onBack() }
    VoiceThinkingScreen(companionAiAvailable = companionAiAvailable, onStop = onBack)
}
