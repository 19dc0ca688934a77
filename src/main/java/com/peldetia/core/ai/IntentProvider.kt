package com.peldetia.core.ai

interface IntentProvider {
    /**
     * Reads the [transcript] and decides what the app does next.
     */
    suspend fun interpret(transcript: String): VoiceInterpretationOutcome
}
