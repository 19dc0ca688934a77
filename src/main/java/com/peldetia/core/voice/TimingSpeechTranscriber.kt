/*
 * Decorates another SpeechTranscriber, passing its events through unchanged while logging the time
 * from startListening to the first final result or failure.
 */
package com.peldetia.core.voice

import android.os.SystemClock
import android.util.Log
import com.peldetia.core.ai.PipelineLatencyLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

class TimingSpeechTranscriber(private val delegate: SpeechTranscriber) : SpeechTranscriber {
    override fun startListening(): Flow<TranscriptionEvent> {
        // Timing runs from this call, not from collection; elapsedRealtime is unaffected by
        // wall-clock changes.
        val start = SystemClock.elapsedRealtime()
        var logged = false
        return delegate.startListening().onEach { event ->
            // Logs the latency once, at the first final result or failure.
            if (!logged && (event is TranscriptionEvent.Failure || (event is TranscriptionEvent.Success && event.isFinal))) {
                logged = true
                Log.i(PipelineLatencyLog.TAG, "stt: ${SystemClock.elapsedRealtime() - start}ms")
            }
        }
    }
}
