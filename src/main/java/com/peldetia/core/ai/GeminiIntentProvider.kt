/*
 * Turns a spoken transcript into a structured emergency intent. It asks the content generator for
 * JSON and parses the reply, and either stage falling back to Unavailable.
 *
 * Parses model JSON into an emergency intent, normalising the fields the model may get wrong.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import kotlinx.serialization.json.Json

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

/** Lenient parser: unknown keys ignored. */
private val lenientJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Parses [rawJson] (the model response) into a [StructuredEmergencyIntent].
 * Coerces the string incident type (unknown values become null), defaults a blank
 * context to the original transcript, and clamps confidence to `[0, 1]`.
 * Throws on non-JSON input.
 */
internal fun parseStructuredIntent(rawJson: String, transcript: String): StructuredEmergencyIntent {
    // Extra keys in the reply are skipped, but malformed JSON throws, which the provider turns
    // into Unavailable.
    val parsed = lenientJson.decodeFromString(StructuredIntentJson.serializer(), rawJson)
    // Example: confidence 1.4 becomes 1.0 and -0.2 becomes 0.0. An incidentType string matching no
    // IncidentType constant exactly, wrong case included, becomes null rather than failing the
    // whole parse.
    return StructuredEmergencyIntent(
        parsed.emergency,
        parsed.incidentType?.let { runCatching { IncidentType.valueOf(it) }.getOrNull() },
        parsed.confidence.coerceIn(0f, 1f),
        parsed.userContext.ifBlank { transcript },
        parsed.requestedLocation,
    )
}
