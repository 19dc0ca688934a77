/*
 * Abstracts speaking either a structured emergency status message or free text.
 */
package com.peldetia.core.voice

interface SpeechOutput {
    suspend fun speak(message: EmergencyStatusMessage): SpeechResult
    suspend fun speak(speech: String): SpeechResult
}
