/*
 * Starts a listening session exposed as a Flow of transcription events.
 */
package com.peldetia.core.voice

import kotlinx.coroutines.flow.Flow

interface SpeechTranscriber {
    fun startListening(): Flow<TranscriptionEvent>
}
