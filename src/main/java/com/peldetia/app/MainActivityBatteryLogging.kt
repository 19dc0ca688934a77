/*
 * Collection ends only when the sample flow completes or the caller's coroutine is cancelled;
 * nothing here stops it.
 */
package com.peldetia.app

import com.peldetia.core.voice.BatteryLevelLogger

/** Keeps the battery level logger sampling for as long as this coroutine runs; the samples are not used here. */
internal suspend fun MainActivity.logBatteryLevels() {
    BatteryLevelLogger(applicationContext).samples().collect { }
}
