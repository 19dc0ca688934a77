/*
 * Builds a cold flow that reads the battery percentage from the system BatteryManager, logs it
 * under the PeldetiaLatency tag and emits it, then waits and repeats until the collector stops.
 */
package com.peldetia.core.voice

import android.content.Context
import android.os.BatteryManager
import android.util.Log
import com.peldetia.core.ai.PipelineLatencyLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Samples the battery level ([`BatteryManager.BATTERY_PROPERTY_CAPACITY`][BatteryManager.BATTERY_PROPERTY_CAPACITY]),
 * a percentage, logging each reading and emitting it as a [Flow].
 */
class BatteryLevelLogger(private val context: Context) {

    /**
     * Emits the current battery percentage once immediately, then once per [intervalMillis] for
     * the lifetime of the collecting coroutine.
     */
    fun samples(intervalMillis: Long = DEFAULT_INTERVAL_MILLIS): Flow<Int> = flow {
        while (true) {
            val batteryManager =
                context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            Log.i(PipelineLatencyLog.TAG, "battery: $level%")
            emit(level)
            // The delay is where cancellation takes effect; cancelling the collecting coroutine is
            // the only way this loop ends.
            delay(intervalMillis)
        }
    }

    /**
     * 5 * 60 * 1000 gives 300000 milliseconds between readings.
     */
    companion object {
        /** Default sampling cadence: five minutes. */
        const val DEFAULT_INTERVAL_MILLIS: Long = 5 * 60 * 1000L
    }
}
