/*
 * Holds two helpers for an alert episode: a battery check that reads the device's charge and
 * charging state, and a wrapper that runs a suspend save on the IO dispatcher and stops it after
 * STORAGE_BUDGET_MS. They share no state.
 */
package com.peldetia.app

import android.content.Context
import android.os.BatteryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The work around an alert episode, kept out of the Activity: the
 * 4-second cap on a save, and the one ambient battery read.
 */

/** The highest charge at which the battery counts as low. */
private const val LOW_BATTERY_PERCENT = 19

/** How long a save may run before it is left behind. */
private const val STORAGE_BUDGET_MS = 4000L

/** True when the phone is on its own battery, nearly spent. A sensor
 *  read of the device, never a network call. Unknown means false. */
fun batteryLow(context: Context): Boolean {
    val battery = context.getSystemService(BatteryManager::class.java) ?: return false
    val percent = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // A negative reading is treated as unknown. At 19 the battery counts as low; at 20 it does
    // not.
    if (percent < 0 || percent > LOW_BATTERY_PERCENT) return false
    return !battery.isCharging
}

/** Run a save off the main thread, and leave in 4 seconds whatever it has
 *  done by then. */
suspend fun writeInBackground(write: suspend () -> Unit) {
    withContext(Dispatchers.IO) {
        // On timeout the write is cancelled and the null result is dropped, so the caller resumes
        // without an error either way.
        withTimeoutOrNull(STORAGE_BUDGET_MS) { write() }
    }
}
