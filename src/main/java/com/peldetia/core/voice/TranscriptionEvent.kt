/*
 * Events a transcription flow emits: text results, partial or final, and failures with a mapped
 * reason.
 */
package com.peldetia.core.voice

sealed interface TranscriptionEvent {
    data class Success(
        val text: String,
        val isFinal: Boolean,
        val alternatives: List<String> = emptyList(),
    ) : TranscriptionEvent

    data class Failure(val reason: TranscriptionFailureReason) : TranscriptionEvent
}
