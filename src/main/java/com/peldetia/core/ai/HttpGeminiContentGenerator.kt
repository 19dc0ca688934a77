/*
 * Sends a structured-JSON generation request over HTTP, trying a list of models in order. The
 * request body is built once and asks for an application/json reply shaped by the intent schema.
 * The first model that answers supplies the raw reply.
 */
package com.peldetia.core.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Production [GeminiContentGenerator]: POSTs the prompt to the Gemini REST
 * `generateContent` endpoint with a JSON `responseSchema`, moving down the model list
 * on availability failures. Network I/O is dispatched to [Dispatchers.IO].
 */
class HttpGeminiContentGenerator(
    private val endpoint: GeminiEndpoint,
    private val models: List<String> = GEMINI_INTENT_MODELS,
) : GeminiContentGenerator {

    /** Convenience for a direct API key. */
    constructor(apiKey: String, models: List<String> = GEMINI_INTENT_MODELS) :
        this(GeminiEndpoint.direct(apiKey) ?: throw IllegalArgumentException("No Gemini key"), models)

    /**
     * Returns the raw reply text unparsed; turning it into an intent is left to the caller.
     */
    override suspend fun generateStructuredContent(prompt: String): String =
        withContext(Dispatchers.IO) {
            // Serialized once before the loop and reused unchanged for every model attempt.
            val body = buildJsonObject {
                putJsonArray("contents") {
                    addJsonObject {
                        putJsonArray("parts") {
                            addJsonObject { put("text", prompt) }
                        }
                    }
                }
                putJsonObject("generationConfig") {
                    put("responseMimeType", "application/json")
                    put("responseSchema", emergencyIntentResponseSchema())
                }
                putGeminiSafetySettings()
            }.toString()
            // Try each model in turn: only availability failures move on to the next
            // model; any other failure propagates immediately.
            var lastFailure: GeminiModelUnavailableException? = null
            // Example: with models A, B, C, if A throws GeminiModelUnavailableException and B
            // returns, C is never called; any other exception from B escapes at once.
            for (model in models) {
                try {
                    return@withContext postGenerateContent(endpoint, model, body)
                } catch (unavailable: GeminiModelUnavailableException) {
                    lastFailure = unavailable
                }
            }
            // lastFailure holds the last model's unavailability; the fallback message appears only
            // when the model list is empty.
            throw lastFailure ?: IllegalStateException("No Gemini model to ask.")
        }

}
