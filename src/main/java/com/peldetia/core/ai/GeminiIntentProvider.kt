/*
 * Turns a spoken transcript into a structured emergency intent. It asks the content generator for
 * JSON and parses the reply, and either stage falling back to Unavailable.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

/**
 * Gemini-tier intent interpreter: single-shot structured-JSON generation via the injected
 * [contentGenerator].
 *
 * Every failure — generation errors, malformed JSON, off-schema fields — yields
 * [VoiceInterpretationOutcome.Unavailable] instead of surfacing an error.
 */
class GeminiIntentProvider(
    private val contentGenerator: GeminiContentGenerator,
) : IntentProvider {

    override suspend fun interpret(transcript: String): VoiceInterpretationOutcome {
        // A thrown generator error and a null reply both end here as Unavailable, so the parser
        // never sees missing input.
        val raw = runCatching {
            contentGenerator.generateStructuredContent(buildEmergencyIntentPrompt(transcript))
        }.getOrNull() ?: return VoiceInterpretationOutcome.Unavailable
        // The transcript is passed along so the parser can use it when the model's context comes
        // back blank.
        val intent = runCatching { parseStructuredIntent(raw, transcript) }.getOrNull()
            ?: return VoiceInterpretationOutcome.Unavailable
        return VoiceInterpretationOutcome.Interpreted(intent)
    }
}
