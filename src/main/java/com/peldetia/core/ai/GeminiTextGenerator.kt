/*
 * Declares text generation with an optional streaming form, whose default falls back to one
 * non-streaming call.
 */
package com.peldetia.core.ai

/**
 * Text generation for the emergency co-pilot, with an optional incremental stream.
 */
interface GeminiTextGenerator {
    /**
     * Returns the full reply.
     */
    suspend fun generateText(prompt: String): String

    /**
     * Streams the reply, invoking [onText] with each incremental piece (in order).
     * Returns the full text. The default buffers [generateText] and replays it whole,
     * so the stream yields exactly one [onText] call carrying the complete reply.
     */
    suspend fun streamText(prompt: String, onText: (String) -> Unit): String {
        // Callers written for streaming still get the whole reply, just delivered as one piece
        // before the return.
        val full = generateText(prompt)
        onText(full)
        return full
    }
}
