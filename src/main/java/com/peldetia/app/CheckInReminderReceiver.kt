/*
 * Receives the check-in reminder alarm and posts the reminder. A reboot clears every alarm, so on
 * boot it re-arms the reminder from the saved setting instead.
 */
package com.peldetia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CheckInReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> CheckInReminder.reschedule(context)
            else -> CheckInReminder.post(context)
        }
    }
}
