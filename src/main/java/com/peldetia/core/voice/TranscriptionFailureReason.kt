/*
 * Reasons a transcription can fail; UNKNOWN catches any unmapped recognizer error.
 */
package com.peldetia.core.voice

enum class TranscriptionFailureReason {
    NO_SPEECH_DETECTED,
    AUDIO_ERROR,
    NETWORK_ERROR,
    PERMISSION_DENIED,
    LANGUAGE_UNAVAILABLE,
    RECOGNIZER_BUSY,
    UNKNOWN,
}
