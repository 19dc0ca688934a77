/*
 * Runs a wake-phrase listening session in the given scope, raising a notice flag while an
 * unavailability message is spoken, and cancels the session once the manual-turn flag becomes
 * true; run returns after the session ends.
 */
package com.peldetia.app

import com.peldetia.core.voice.EmergencyStatusMessage
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.core.voice.VoiceActivationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class VoiceSessionController(
    private val voiceActivationCoordinator: VoiceActivationCoordinator,
    private val aiUnavailableNotice: MutableStateFlow<Boolean>,
    private val timedSpeechOutput: TimingSpeechOutput,
    private val manualVoiceTurn: MutableStateFlow<Boolean>,
) {
    suspend fun run(scope: CoroutineScope) {
        // Listens for the wake phrase and announces when the voice AI is unavailable.
        val session = scope.launch {
            voiceActivationCoordinator
                .listenForWakePhrase()
                .collect { result ->
                    if (result is VoiceActivationResult.AiUnavailable) {
                        // The notice flag is true only while speak runs, then is cleared.
                        aiUnavailableNotice.value = true
                        try {
                            timedSpeechOutput.speak(EmergencyStatusMessage.VOICE_AI_UNAVAILABLE)
                        } finally {
                            aiUnavailableNotice.value = false
                        }
                    }
                }
        }
        // Ends the wake session as soon as a manual voice turn starts.
        val handOff = scope.launch {
            // first suspends until the flag holds true, and returns at once if it already does.
            manualVoiceTurn.first { it }
            session.cancel()
        }
        session.join()
        // Reached only after the session ends, so the watcher does not outlive run.
        handOff.cancel()
    }
}
