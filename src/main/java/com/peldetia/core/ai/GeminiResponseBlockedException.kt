package com.peldetia.core.ai

/**
 * Thrown when Gemini answers but returns no content, carrying the [reason].
 *
 * Distinct from [GeminiModelUnavailableException], which is retryable on the next model.
 */
class GeminiResponseBlockedException(val reason: String) :
    IllegalStateException("Gemini returned no content: $reason")
