/*
 * Sends a prompt to Gemini over HTTP, either as one reply or as a stream, and tries the configured
 * models one after another until one answers. Both paths build the same JSON body through
 * requestBody. Each remembers the last unavailability so it can rethrow it when every model fails.
 * An empty model list gives an IllegalStateException instead.
 */
package com.peldetia.core.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The Gemini text generator over HTTP.
 *
 * It walks [models] in order and moves on to the next one only when a model
 * is unavailable.
 */
class HttpGeminiTextGenerator(
    private val endpoint: GeminiEndpoint,
    private val models: List<String> = GEMINI_COMPANION_MODELS,
) : GeminiTextGenerator {

    /**
     * Throws IllegalArgumentException at construction when GeminiEndpoint.direct returns null for
     * the key.
     */
    constructor(
        apiKey: String,
        models: List<String> = GEMINI_COMPANION_MODELS,
    ) : this(
        GeminiEndpoint.direct(apiKey) ?: throw IllegalArgumentException("No Gemini key"),
        models,
    )

    override suspend fun generateText(prompt: String): String = withContext(Dispatchers.IO) {
        var lastUnavailable: GeminiModelUnavailableException? = null
        for (model in models) {
            try {
                return@withContext postGenerateContent(endpoint, model, requestBody(prompt))
            } catch (unavailable: GeminiModelUnavailableException) {
                // next model
                // Any other error propagates out of the try.
                lastUnavailable = unavailable
            }
        }
        // Reached only when no model returned. With two models both unavailable, this rethrows the
        // second model's exception.
        throw lastUnavailable ?: IllegalStateException("No Gemini model to ask.")
    }

    override suspend fun streamText(prompt: String, onText: (String) -> Unit): String = withContext(
        Dispatchers.IO
    ) {
        // The body is built once and reused for every model tried, while generateText rebuilds it
        // on each attempt.
        val body = requestBody(prompt)
        var lastUnavailable: GeminiModelUnavailableException? = null
        for (model in models) {
            try {
                return@withContext postStreamGenerateContent(endpoint, model, body, onText)
            } catch (unavailable: GeminiModelUnavailableException) {
                lastUnavailable = unavailable
            }
        }
        throw lastUnavailable ?: IllegalStateException("No Gemini model to ask.")
    }

    /**
     * Builds one contents entry holding one text part with the prompt, followed by the safety
     * settings.
     */
    private fun requestBody(prompt: String): String = buildJsonObject {
        putJsonArray("contents") {
            addJsonObject {
                putJsonArray("parts") {
                    addJsonObject { put("text", prompt) }
                }
            }
        }
        putGeminiSafetySettings()
    }.toString()
}
