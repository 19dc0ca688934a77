/*
 * Decorates another SpeechOutput, passing each utterance through unchanged while logging the time
 * from the speak call to its end.
 */
package com.peldetia.core.voice

import android.os.SystemClock
import android.util.Log
import com.peldetia.core.ai.PipelineLatencyLog

class TimingSpeechOutput(private val delegate: SpeechOutput) : SpeechOutput {
    override suspend fun speak(message: EmergencyStatusMessage): SpeechResult =
        timed { delegate.speak(message) }

    override suspend fun speak(speech: String): SpeechResult = timed { delegate.speak(speech) }

    // speak suspends until the utterance finishes, so the figure covers the whole utterance.
    private suspend fun timed(block: suspend () -> SpeechResult): SpeechResult {
        val start = SystemClock.elapsedRealtime()
        val result = block()
        Log.i(PipelineLatencyLog.TAG, "tts: ${SystemClock.elapsedRealtime() - start}ms ($result)")
        return result
    }
}
