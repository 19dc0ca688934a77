/*
 * Decides a transcript's intent in three tiers. A local distress-cry check answers first. Only if
 * that misses, and the network predicate reports online, is the wrapped provider asked on a
 * private IO scope under a time limit. The local keyword detector then takes over whenever the
 * online step gives no Interpreted answer.
 */
package com.peldetia.core.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The online path: Gemini behind its bounded wait, with the
 * always-available keyword net replacing whatever Gemini could not give.
 * A distress cry stays an emergency, and so does anything the local net can
 * recognize when Gemini has no answer or takes too long to give one.
 */
class KeywordFallbackIntentProvider(
    private val delegate: IntentProvider,
    private val isOnline: () -> Boolean = { true },
    private val answerWithinMillis: Long = GEMINI_INTENT_WAIT_MILLIS,
) : IntentProvider {

    // Self-owned scope, so a request that times out can be cancelled
    // without touching the caller.
    private val requests = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Order matters: the cry check runs before any network or delegate work, so its result never
    // waits on the time limit.
    override suspend fun interpret(transcript: String): VoiceInterpretationOutcome {
        // A distress cry is answered locally and immediately, ahead of the
        // online path, so a cloud-less moment can never cost a "help me".
        KeywordEmergencyDetector.cryForHelp(transcript)?.let {
            return VoiceInterpretationOutcome.Interpreted(it)
        }
        val answer = if (isOnline()) {
            // The request is launched on the self-owned scope and always
            // awaited or cancelled, so a timeout never orphans it.
            val ask = requests.async {
                delegate.interpret(transcript)
            }
            // With the default of 6000, a delegate still working at 6 s yields null here, and so
            // does one that throws after 1 s; both end in cancellation and Unavailable.
            val delegateAnswer = withTimeoutOrNull(answerWithinMillis) {
                try {
                    ask.await()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than treated as a failure, so the timeout
                    // and caller cancellation still unwind normally.
                    throw e
                } catch (e: Exception) {
                    // A failed request counts as no answer: the keyword net
                    // behind treats both the same way.
                    null
                }
            }
            // Null stands for both timeout and failure; cancelling a job that has already finished
            // has no effect.
            if (delegateAnswer == null) {
                ask.cancel()
                VoiceInterpretationOutcome.Unavailable
            } else {
                delegateAnswer
            }
        } else {
            VoiceInterpretationOutcome.Unavailable
        }
        // A delegate that itself returns Unavailable also reaches the keyword branch, as do
        // offline, timed-out and failed requests.
        return when (answer) {
            is VoiceInterpretationOutcome.Interpreted -> answer
            // Gemini had no answer: the net recognizes what it can and
            // creates the emergency directly.
            VoiceInterpretationOutcome.Unavailable ->
                KeywordEmergencyDetector.detect(transcript)?.let {
                    VoiceInterpretationOutcome.Interpreted(it)
                } ?: VoiceInterpretationOutcome.Unavailable
        }
    }

    companion object {
        /**
         * How long the online path may take before the keyword net inherits
         * the utterance.
         */
        const val GEMINI_INTENT_WAIT_MILLIS = 6_000L
    }
}
