/*
 * Translates Android SpeechRecognizer error codes into TranscriptionFailureReason values, grouping
 * related codes and sending any unlisted code to UNKNOWN.
 */
package com.peldetia.core.voice

import android.speech.SpeechRecognizer

internal fun mapSpeechRecognizerError(errorCode: Int): TranscriptionFailureReason = when (errorCode) {
    SpeechRecognizer.ERROR_AUDIO -> TranscriptionFailureReason.AUDIO_ERROR
    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> TranscriptionFailureReason.NETWORK_ERROR
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> TranscriptionFailureReason.PERMISSION_DENIED
    // No match and speech timeout both become NO_SPEECH_DETECTED, so callers cannot tell them
    // apart.
    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> TranscriptionFailureReason.NO_SPEECH_DETECTED
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> TranscriptionFailureReason.RECOGNIZER_BUSY
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> TranscriptionFailureReason.LANGUAGE_UNAVAILABLE
    else -> TranscriptionFailureReason.UNKNOWN
}

/**
 * True for exactly the two codes mapped to LANGUAGE_UNAVAILABLE above; keep both lists in step.
 */
internal fun isLanguageUnavailableError(errorCode: Int): Boolean {
    return errorCode == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
        errorCode == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
}
