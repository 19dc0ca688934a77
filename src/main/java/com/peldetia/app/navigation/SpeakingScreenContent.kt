/*
 * Shows what Peldetia is saying and returns to the companion screen when speaking ends. All state
 * comes from the coordinator's flows, and the shown text prefers the live reply over the last
 * Peldetia turn in the transcript. One guarded leave action serves the automatic exit, back and stop,
 * so navigation happens at most once. A reply marked as not spoken aloud keeps the screen open
 * until the user leaves.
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

import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.core.voice.speaker.SpeakerVerdict
import com.peldetia.feature.companion.CompanionTurnResult
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.companion.VoiceSpeakingScreen

/** Speaking state: Peldetia is speaking. */
@Composable
internal fun AnimatedContentScope.SpeakingScreenContent(
    entry: NavBackStackEntry,
    companionCoordinator: EmergencyCompanionCoordinator,
    navController: NavHostController,
) {
    val phase by companionCoordinator.phase.collectAsState()
    val transcript by companionCoordinator.transcript.collectAsState()
    val lastResult by companionCoordinator.lastResult.collectAsState()

    // Use the live reply if available, otherwise the text of the last Peldetia turn
    val liveReply by companionCoordinator.liveReply.collectAsState()
    // With no live reply and no Peldetia turn, the text is empty.
    val text = liveReply ?: run {
        val lastTurn = transcript.lastOrNull { it.speaker == CompanionTurn.Speaker.PELDETIA }
        lastTurn?.text ?: ""
    }
    // A reply that was shown but not spoken aloud, once speaking has ended
    val isTextOnly = phase != VoicePipelinePhase.SPEAKING &&
        (lastResult as? CompanionTurnResult.Spoken)?.aloud == false

    // The flag is never reset, so after the first leave every later call does nothing.
    val leaving = remember { mutableStateOf(false) }
    val onLeave = remember(navController) {
        {
            if (!leaving.value) {
                leaving.value = true
                // Popping Speaking inclusively drops this screen from the back stack, and
                // single-top avoids a second companion entry.
                navController.navigate(PeldetiaDestination.EmergencyCompanion.route) {
                    popUpTo(PeldetiaDestination.Speaking.route) {
                        inclusive = true
                    }
                    launchSingleTop = true
                }
                Unit
            }
        }
    }

    // The effect leaves on any non-speaking phase unless the last result is a Spoken reply with
    // aloud false; a null or non-Spoken result also leaves.
    LaunchedEffect(phase, lastResult, onLeave) {
        if (phase != VoicePipelinePhase.SPEAKING &&
            (lastResult as? CompanionTurnResult.Spoken)?.aloud != false
        ) {
            onLeave()
        }
    }

    BackHandler { onLeave() }

    // Whether the last recognised speaker is the owner
    val speakerVerdict by companionCoordinator.lastSpeaker.collectAsState()
    val isOwner = speakerVerdict == SpeakerVerdict.OWNER

    // The second argument is false only for a text-only reply after speaking has ended.
    VoiceSpeakingScreen(
        text,
        !isTextOnly,
        showScreensaverIdle = isOwner,
        onStop = onLeave,
    )
}
