/*
 * Times a suspending pipeline stage and logs its duration at info level, then returns the stage's
 * own result or rethrows its exception.
 */
package com.peldetia.core.ai

import android.os.SystemClock
import android.util.Log

/**
 * Per-stage wall-clock instrumentation of the voice pipeline: each stage logs its own duration
 * under the `PeldetiaLatency` tag — read off-device with:
 * `adb logcat -s PeldetiaLatency:I`.
 *
 * Observation only: the result of [measure] is the result of [block], the latency is logged and
 * never acted on, whether the block returns or throws.
 */
object PipelineLatencyLog {
    const val TAG = "PeldetiaLatency"

    suspend fun <T> measure(
        stage: String,
        block: suspend () -> T,
    ): T {
        // elapsedRealtime is monotonic, so a wall-clock change during a stage cannot skew the
        // figure.
        val start = SystemClock.elapsedRealtime()
        return try {
            block()
        } finally {
            val elapsed = SystemClock.elapsedRealtime() - start
            Log.i(TAG, "$stage: ${elapsed}ms")
        }
    }
}
