package com.peldetia.core.ai

/**
 * Thrown when Gemini is structurally unreachable. Unlike a per-model outage this is not
 * retryable against another model.
 */
class GeminiNotReachableException(message: String) : IllegalStateException(message)
