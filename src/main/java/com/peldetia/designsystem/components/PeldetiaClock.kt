/*
 * Tracks the device's local time of day as Compose state and sorts a time into a part of the day.
 * `rememberLocalTimeOfDay` keeps a remembered `LocalTime` state that a system broadcast receiver
 * overwrites, and its result can be passed to `partOfDay`. For example, 04:59 falls to Evening,
 * 05:00 to Morning and 12:00 to Afternoon.
 */
package com.peldetia.designsystem.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.LocalTime

/**
 * Maps an hour of the local day to its [PartOfDay] bucket:
 * morning `[5, 12)`, afternoon `[12, 18)`, evening otherwise (including the small hours before 5am).
 *
 * Pure and clock-free — the caller supplies its own local time.
 */
fun partOfDay(time: LocalTime): PartOfDay =
    when (time.hour) {
        in 5..11 -> PartOfDay.Morning
        in 12..17 -> PartOfDay.Afternoon
        else -> PartOfDay.Evening
    }

/**
 * The current local time-of-day as observable Compose state.
 *
 * Rather than poll, this registers a receiver for the minute ticks the OS already broadcasts
 * (no timer of its own), seeds the reading when the effect starts, and unregisters on dispose.
 * Timezone and manual time changes are picked up too.
 */
@Composable
fun rememberLocalTimeOfDay(): LocalTime {
    val context = LocalContext.current
    // Initialised with the current time; re-seeded when the effect starts below.
    val time = remember { mutableStateOf(LocalTime.now()) }

    // Keyed on the context, so a new context disposes the old registration before registering
    // again.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Every broadcast writes a fresh reading, and composables that read the state
                // recompose.
                time.value = LocalTime.now()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // Receiver export flags exist only from Tiramisu on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The ticks are system broadcasts, so a not-exported receiver still gets them.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // Seed the real time now, covering the interval before the first tick arrives.
        time.value = LocalTime.now()
        // Unregisters through the same context that registered, so the receiver does not outlive
        // the composition.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // Reading `value` here subscribes the caller, so each tick recomposes it with the new time.
    return time.value
}
