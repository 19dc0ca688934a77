/*
 * Always reports Unavailable without reading the transcript, leaving any keyword fallback wrapped
 * around it to decide alone.
 */
package com.peldetia.core.ai

/**
 * [IntentProvider] that declares every utterance Unavailable.
 */
class NullIntentProvider : IntentProvider {
    override suspend fun interpret(transcript: String): VoiceInterpretationOutcome =
        VoiceInterpretationOutcome.Unavailable
}
