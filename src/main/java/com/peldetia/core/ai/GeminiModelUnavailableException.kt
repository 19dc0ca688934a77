package com.peldetia.core.ai

/**
 * Thrown when a Gemini model is unusable right now. Retryable against the next model,
 * hence a distinct type from [GeminiNotReachableException].
 */
class GeminiModelUnavailableException(val model: String, val status: Int) :
    IllegalStateException("Gemini model $model is unavailable right now (HTTP $status)")
