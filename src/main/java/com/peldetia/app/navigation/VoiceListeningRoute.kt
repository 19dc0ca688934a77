/*
 * Drives the voice listening screen by folding the companion coordinator's phase, last result and
 * heard text, plus local mic flags, into one ListeningState. On first composition it checks the
 * mic permission and starts a voice turn if it is allowed. After that, the screen's single button
 * either cancels the turn, starts it again, or sends the user to app settings. When the pipeline
 * reaches the speaking phase it navigates to the assistant speaking destination. Every exit path
 * cancels the turn before popping.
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
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.feature.companion.CompanionTurnResult
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.companion.ListeningState
import com.peldetia.feature.companion.VoiceListeningScreen
import kotlinx.coroutines.flow.StateFlow

internal class VoiceListeningRoute(
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val voiceTurnActive: StateFlow<Boolean>,
    private val inputLevel: StateFlow<Float>,
    private val isMicPermitted: () -> Boolean,
    private val onStartVoiceTurn: () -> Unit,
    private val navController: NavHostController,
    private val onCancelVoiceTurn: () -> Unit,
    private val onOpenAppSettings: () -> Unit,
    private val openChat: () -> Unit,
) {
    @Composable
    operator fun invoke(
    screenScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
        val phaseState = companionCoordinator.phase.collectAsState()
        val phase by phaseState
        val lastResult by companionCoordinator.lastResult.collectAsState()
        val isTurnActive by voiceTurnActive.collectAsState()
        val level by inputLevel.collectAsState()
        val heardSnapshot by companionCoordinator.heardSoFar.collectAsState()
        // Mic permission as last checked; refreshed whenever a turn is started.
        var micPermitted by remember { mutableStateOf(isMicPermitted()) }
        // True once this route session has confirmed mic access and called
        // onStartVoiceTurn.
        var micInitiated by remember { mutableStateOf(false) }
        // True once a voice turn actually began in THIS route session.
        var turnStarted by remember { mutableStateOf(false) }
        // True once the turn that began here has ended, so a failed turn can be
        // classified by its result instead of confused with one that never started.
        var turnEnded by remember { mutableStateOf(false) }

        // Re-checks the mic permission and, if granted, starts a voice turn.
        fun start() {
            // Permission is read again rather than taken from the remembered value, because the
            // user may have changed it in settings since the last check; a denial returns early
            // and leaves micInitiated untouched.
            micPermitted = isMicPermitted()
            if (!micPermitted) return
            micInitiated = true
            turnEnded = false
            onStartVoiceTurn()
        }

        // Cancels the running turn and leaves the listening screen.
        fun close() {
            // The turn is cancelled before popping so capture does not outlive the screen; close
            // serves system back, the back-to-safety action and the open-chat action alike.
            onCancelVoiceTurn()
            navController.popBackStack()
        }

        // Keyed on Unit, so this runs once when the route enters composition, not on
        // recomposition; it repeats the steps of start() inline.
        LaunchedEffect(Unit) {
            micPermitted = isMicPermitted()
            if (micPermitted) {
                micInitiated = true
                onStartVoiceTurn()
            }
        }
        // Re-runs each time the active flag flips. A false value seen before this route initiated
        // anything is ignored, so an idle pipeline at entry is not mistaken for an ended turn.
        LaunchedEffect(isTurnActive) {
            if (isTurnActive) {
                turnStarted = true
            } else if (micInitiated && turnStarted) {
                // The mic turn has ended; its outcome arrives later via lastResult and
                // is classified in listeningState.
                turnEnded = true
            }
        }
        // The Processing and Speaking phases navigate, and launchSingleTop stops repeated emissions
        // of a phase from stacking several screens.
        LaunchedEffect(phase) {
            // Processing replaces Listening with Thinking.
            ThinkingNavigationEffect(navController, phaseState)(this)
            if (phase == VoicePipelinePhase.SPEAKING) {
                navController.navigate(PeldetiaDestination.Speaking.route) {
                    launchSingleTop = true
                }
            }
        }
        BackHandler { close() }
        // Order matters: a blocked mic outranks everything. Example: permitted, micInitiated true
        // and the turn not yet ended gives Listening. NotHeard needs an ended turn whose last
        // result is NoSpeechCaptured; anything else is Paused.
        val listeningState = when {
            !micPermitted -> ListeningState.MicBlocked
            isTurnActive || (micInitiated && !turnEnded) -> ListeningState.Listening
            turnEnded && lastResult is CompanionTurnResult.NoSpeechCaptured -> ListeningState.NotHeard
            else -> ListeningState.Paused
        }
        // The button handler switches on the state computed in this composition, so a tap acts on
        // what the screen currently shows.
        VoiceListeningScreen(
            state = listeningState,
            level = level,
            onMicTap = {
                when (listeningState) {
                    // While listening, the button stops the turn; clearing micInitiated lets the
                    // state leave Listening once the active flag drops.
                    ListeningState.Listening -> {
                        micInitiated = false
                        onCancelVoiceTurn()
                    }
                    // Permission is checked once more on tap; if it is still denied, the user is
                    // sent to app settings instead.
                    ListeningState.MicBlocked -> {
                        micPermitted = isMicPermitted()
                        if (micPermitted) start() else onOpenAppSettings()
                    }
                    else -> start()
                }
            },
            onClose = ::close,
            onTypeInstead = {
                close()
                openChat()
            },
            onOpenVoiceSettings = { navController.navigate(PeldetiaDestination.SettingsVoice.route) { launchSingleTop = true } },
            words = heardSnapshot,
        )
    }
}
