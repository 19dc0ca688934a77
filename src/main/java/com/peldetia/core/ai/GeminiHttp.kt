/*
 * Sends requests to the Gemini REST API over HttpURLConnection and turns the JSON reply into plain
 * text, either from one blocking generateContent call or from a server-sent-event stream. Callers
 * pick a ranked model list and wrap one of the two POST functions in firstAvailableModel, which
 * moves down the list only when a POST throws GeminiModelUnavailableException for a 404, 429, 500
 * or 503 status. Request bodies come from the callers, and putGeminiSafetySettings adds the same
 * safetySettings array to each of them. Both parsers throw GeminiResponseBlockedException when a
 * reply carries a refusal instead of text, so a block shows up as its own error rather than as a
 * missing field.
 */
package com.peldetia.core.ai

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The Gemini models the companion asks, in order of preference. */
val GEMINI_COMPANION_MODELS = listOf(
    "gemini-3.5-flash-lite",
    "gemini-3.1-flash-lite",
    "gemini-3.6-flash",
)

/** The Gemini models intent extraction asks, in order of preference. */
val GEMINI_INTENT_MODELS = listOf(
    "gemini-3.1-flash-lite",
    "gemini-3.5-flash-lite",
    "gemini-3.6-flash",
)

/** Models for the everyday conversation path: the companion ranking minus the intent
 * ranking's leader. */
val GEMINI_EVERYDAY_CHAT_MODELS = GEMINI_COMPANION_MODELS - GEMINI_INTENT_MODELS.first()

/** Tries [attempt] against each model in [models], in order. A [GeminiModelUnavailableException]
 * moves on to the next model; the exception from the last is rethrown if every model was
 * unavailable. Any other outcome — an answer or a real error — stops here. */
fun <T> firstAvailableModel(models: List<String>, attempt: (String) -> T): T {
    // Holds only the most recent unavailable error, so earlier ones are dropped and the rethrown
    // exception is the one built for the last model tried.
    var lastUnavailable: GeminiModelUnavailableException? = null
    for (model in models) {
        try {
            // Returns at the first model whose attempt completes. Any exception other than an
            // unavailable one leaves the loop at once, and the remaining models are never tried.
            return attempt(model)
        } catch (unavailable: GeminiModelUnavailableException) {
            lastUnavailable = unavailable
        }
    }
    // The IllegalStateException is reached only when models is empty, because a non-empty list
    // that gets here has set lastUnavailable. For example, GEMINI_EVERYDAY_CHAT_MODELS is
    // ["gemini-3.5-flash-lite", "gemini-3.6-flash"] once the intent leader is removed, so two 429
    // replies rethrow the error built for "gemini-3.6-flash".
    throw lastUnavailable ?: IllegalStateException("No Gemini model to ask.")
}
/** HTTP statuses that mean the model can't be asked right now, so the next model gets asked. */
private val MODEL_UNAVAILABLE_STATUSES = setOf(404, 429, 500, 503)
// Safety thresholds sent with each request, by harm category.
private val GEMINI_SAFETY_THRESHOLDS = linkedMapOf(
    "HARM_CATEGORY_HARASSMENT" to "BLOCK_NONE",
    "HARM_CATEGORY_DANGEROUS_CONTENT" to "BLOCK_NONE",
    "HARM_CATEGORY_HATE_SPEECH" to "BLOCK_ONLY_HIGH",
    "HARM_CATEGORY_SEXUALLY_EXPLICIT" to "BLOCK_ONLY_HIGH",
)
/**
 * The linkedMapOf keeps declaration order, so safetySettings entries are always emitted in the
 * order the thresholds are listed.
 */
private val GEMINI_SAFETY_CATEGORIES = GEMINI_SAFETY_THRESHOLDS.keys.toList()
/** Finish reasons that count as a refusal rather than an answer. */
private val REFUSAL_FINISH_REASONS = setOf(
    "SAFETY", "PROHIBITED_CONTENT", "BLOCKLIST", "SPII", "RECITATION",
)

const val GEMINI_GENERATE_CONTENT_URL = "https://generativelanguage.googleapis.com/v1beta/models"

const val GEMINI_CONNECT_TIMEOUT_MILLIS = 10_000
const val GEMINI_READ_TIMEOUT_MILLIS = 20_000

/** POSTs [requestBody] to `:generateContent` and returns the generated text. Throws
 * [GeminiModelUnavailableException] for an unavailable-model status, and
 * [GeminiResponseBlockedException] when the response carries no content, so callers see the
 * block reason rather than a parse error. */
fun postGenerateContent(
    endpoint: GeminiEndpoint,
    model: String,
    requestBody: String,
): String {
    // The endpoint's headers are applied after Content-Type, so an endpoint header with the same
    // name replaces it.
    val requestHeaders = endpoint.headers()
    // The URL is restUrl, then the model, then the method, for example restUrl +
    // "/gemini-3.1-flash-lite:generateContent".
    val connection = (URL("${endpoint.restUrl}/$model:generateContent")
        .openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        requestHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        connectTimeout = GEMINI_CONNECT_TIMEOUT_MILLIS
        readTimeout = GEMINI_READ_TIMEOUT_MILLIS
    }
    try {
        // The status is checked before inputStream is touched, because HttpURLConnection throws
        // from inputStream for error statuses.
        connection.outputStream.use { it.write(requestBody.toByteArray()) }
        val status = connection.responseCode
        // These four statuses are tested before the general 2xx check, so they trigger fallback in
        // firstAvailableModel while any other failure stops it.
        if (status in MODEL_UNAVAILABLE_STATUSES) {
            throw GeminiModelUnavailableException(model, status)
        }
        if (status !in 200..299) {
            throw IllegalStateException("Gemini request failed with HTTP $status")
        }
        val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
        return extractGeminiResponseText(responseBody)
    } finally {
        // Runs on every exit, including the thrown status errors, so the connection is released
        // whether or not a body was read.
        connection.disconnect()
    }
}

/** Streams a chat completion from `:streamGenerateContent?alt=sse`: calls [onText] with the
 * accumulated reply as each chunk lands, and returns the final text. */
fun postStreamGenerateContent(
    endpoint: GeminiEndpoint,
    model: String,
    requestBody: String,
    onText: (String) -> Unit,
): String {
    val requestHeaders = endpoint.headers()
    val connection = (URL("${endpoint.restUrl}/$model:streamGenerateContent?alt=sse")
        .openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "text/event-stream")
        requestHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        connectTimeout = GEMINI_CONNECT_TIMEOUT_MILLIS
        readTimeout = GEMINI_READ_TIMEOUT_MILLIS
    }
    try {
        connection.outputStream.use { it.write(requestBody.toByteArray()) }
        val status = connection.responseCode
        if (status in MODEL_UNAVAILABLE_STATUSES) {
            throw GeminiModelUnavailableException(model, status)
        }
        if (status !in 200..299) {
            throw IllegalStateException("Gemini request failed with HTTP $status")
        }
        val accumulated = StringBuilder()
        // Each line is one SSE field. Only data: lines carry JSON, so blank separator lines and
        // other fields are skipped.
        connection.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (!line.startsWith("data:")) return@forEach
                val data = line.removePrefix("data:").trim()
                if (data.isEmpty()) return@forEach
                // nothingYet is true only until some text has been appended. A refusal that
                // arrives after partial text therefore ends quietly and keeps that text.
                val delta = extractGeminiStreamChunkText(data, nothingYet = accumulated.isEmpty())
                if (delta.isNotEmpty()) {
                    accumulated.append(delta)
                    // onText receives the whole reply so far, not the delta: chunks "Hel" and "lo"
                    // produce the calls "Hel" and then "Hello".
                    onText(accumulated.toString())
                }
            }
        }
        // A stream with neither text nor a refusal returns an empty string.
        return accumulated.toString()
    } finally {
        connection.disconnect()
    }
}

/** Pulls the text delta out of one streamed chunk. A chunk may have no candidates — or a
 * candidate with no content — and that is NOT a block; only a `promptFeedback.blockReason`,
 * or a blocking `finishReason` with no text before it, is a refusal to surface. */
fun extractGeminiStreamChunkText(chunk: String, nothingYet: Boolean): String {
    // Each chunk is parsed on its own. Malformed JSON throws out of the line loop and ends the
    // whole stream with that error.
    val root = Json.parseToJsonElement(chunk).jsonObject
    val firstCandidate = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
    if (firstCandidate != null && "content" in firstCandidate) {
        val candidateContent = firstCandidate["content"]!!.jsonObject
        // A candidate `content` without `parts` yields no text rather than failing the stream.
        val parts = candidateContent["parts"]?.jsonArray ?: return ""
        // All text parts are concatenated, and a part without text adds nothing, so
        // [{"text":"a"},{"x":1},{"text":"b"}] gives "ab".
        return parts.joinToString("") { part ->
            part.jsonObject["text"]?.jsonPrimitive?.content.orEmpty()
        }
    }
    val blockReason = root["promptFeedback"]?.jsonObject
        ?.get("blockReason")?.jsonPrimitive?.content
    val finishReason = firstCandidate
        ?.get("finishReason")?.jsonPrimitive?.content
    // A prompt-level blockReason takes precedence over the finish reason. A finishReason outside
    // REFUSAL_FINISH_REASONS, such as STOP, counts as no refusal.
    val refusal = blockReason ?: finishReason?.takeIf { it in REFUSAL_FINISH_REASONS }
    if (refusal != null && nothingYet) throw GeminiResponseBlockedException(refusal)
    return ""
}

/** Adds the `safetySettings` array, one entry per category in [GEMINI_SAFETY_THRESHOLDS]. */
fun JsonObjectBuilder.putGeminiSafetySettings() {
    putJsonArray("safetySettings") {
        for (category in GEMINI_SAFETY_CATEGORIES) {
            addJsonObject {
                put("category", category)
                put("threshold", GEMINI_SAFETY_THRESHOLDS.getValue(category))
            }
        }
    }
}

/**
 * Returns the text of the first part of the first candidate in a complete generateContent reply.
 * Unlike the stream parser, a content without parts, or a first part without text, throws from
 * getValue instead of yielding empty text.
 */
fun extractGeminiResponseText(responseBody: String): String {
    val root = Json.parseToJsonElement(responseBody).jsonObject
    val firstCandidate = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
    if (firstCandidate != null && "content" in firstCandidate) {
        val parts = firstCandidate.getValue("content").jsonObject.getValue("parts").jsonArray
        return parts[0].jsonObject.getValue("text").jsonPrimitive.content
    }
    // When there is no content, the exception takes the blockReason if present, then any
    // finishReason (refusal or not), then a fixed message, so this path always throws.
    val reason = root["promptFeedback"]?.jsonObject?.get("blockReason")?.jsonPrimitive?.content
        ?: firstCandidate?.get("finishReason")?.jsonPrimitive?.content
        ?: "no reason given"
    throw GeminiResponseBlockedException(reason)
}
