/*
 * Turns the capture coordinator's transcription events into voice activation results while
 * publishing a pipeline phase. Final successful transcripts go through wakeTranscript and are
 * interpreted by the intent provider. Each interpreted transcript is either forwarded to the
 * reporter, whose decision is wrapped in Decision, or mapped to AiUnavailable. The phase is
 * written only from inside the returned flow's operators, so it changes only while that flow is
 * being collected.
 */
package com.peldetia.core.voice

import com.peldetia.core.ai.IntentProvider
import com.peldetia.core.ai.VoiceInterpretationOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * Orchestrates the end-to-end voice activation pipeline:
 *
 *   listen -> transcribe -> understand intent -> decide
 *
 * Each stage builds on a previous boundary: transcription from
 * [VoiceCaptureCoordinator], intent understanding from [IntentProvider], and
 * the emergency decision from [VoiceEmergencyIntentReporter].
 * The coordinator is the single place that sequences these capabilities.
 *
 * This layer never starts or cancels an emergency itself — it only hands the
 * structured intent to the emergency engine via the reporter — and it never
 * announces or displays anything directly.
 *
 * This coordinator consumes only final transcripts so that intermediate
 * hypotheses never reach the intent layer.
 */
class VoiceActivationCoordinator(
    private val captureCoordinator: VoiceCaptureCoordinator,
    private val intentProvider: IntentProvider,
    private val reporter: VoiceEmergencyIntentReporter,
) {

    /**
     * This one backing state is shared by every flow that listenForWakePhrase returns, so if two
     * are collected at once, whichever operator wrote last sets the value.
     */
    private val _phase = MutableStateFlow(VoicePipelinePhase.IDLE)

    /**
     * Current pipeline phase, exposed as a [StateFlow] so capture/playback
     * layers can render UI reactively and stay in sync with the coordinator.
     * This layer never renders anything itself; it exposes state only.
     */
    val phase: StateFlow<VoicePipelinePhase> = _phase.asStateFlow()

    /**
     * Starts listening for the wake phrase and, whenever a final transcript
     * arrives, resolves a structured intent and reports it to the emergency
     * engine. When this flow completes, the pipeline has returned to
     * [VoicePipelinePhase.IDLE].
     *
     * This method does not itself speak or play sound — it returns a value
     * describing the decision (or that the AI provider is unavailable).
     */
    fun listenForWakePhrase(): Flow<VoiceActivationResult> {
        // startListening runs now, when this method is called, so the permission check happens
        // here rather than at collection. The operators below run only once the returned flow is
        // collected.
        return captureCoordinator.startListening()
            .onStart {
                // Runs when collection begins, before any event arrives. With permission denied,
                // the single failure event is dropped below, so a collector sees the phase go
                // LISTENING then IDLE with no result emitted.
                _phase.value = VoicePipelinePhase.LISTENING
            }
            .mapNotNull { event ->
                // Only final successful transcripts proceed; intermediate
                // hypotheses and failure events are dropped here.
                if (event is TranscriptionEvent.Success && event.isFinal) {
                    // Whatever wakeTranscript returns becomes the input to interpret, and a null
                    // return would be skipped by mapNotNull just like non-final events.
                    wakeTranscript(event.text, event.alternatives)
                } else {
                    null
                }
            }
            .onEach {
                // onEach runs for each transcript before the next mapNotNull receives it, so the
                // phase already reads PROCESSING while interpret and reportVoiceIntent are
                // suspended.
                _phase.value = VoicePipelinePhase.PROCESSING
            }
            .mapNotNull { transcript ->
            // At this stage we have a confirmed wake phrase + remaining text.
            // Next: ask the AI intent layer to resolve the full utterance into
            // a structured intent. When the provider is unavailable this is
            // surfaced as AiUnavailable rather than dropped.
            when (val outcome = intentProvider.interpret(transcript)) {
                is VoiceInterpretationOutcome.Interpreted ->
                    VoiceActivationResult.Decision(
                        decision = reporter.reportVoiceIntent(outcome.intent),
                    )
                is VoiceInterpretationOutcome.Unavailable ->
                    VoiceActivationResult.AiUnavailable
            }
        }.onCompletion {
            // Return to idle whether the pipeline completed normally or was
            // cancelled/torn down by the consumer.
            _phase.value = VoicePipelinePhase.IDLE
        }
    }
}
