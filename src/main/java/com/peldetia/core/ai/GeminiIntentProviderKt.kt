/*
 * Parses model JSON into an emergency intent, normalising the fields the model may get wrong; the
 * JvmName fixes the facade class name seen from Java.
 */
@file:JvmName("GeminiIntentProviderKt")

package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

import kotlinx.serialization.json.Json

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
