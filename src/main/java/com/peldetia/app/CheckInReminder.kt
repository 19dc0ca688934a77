/*
 * Keeps a repeating alarm that broadcasts to CheckInReminderReceiver every chosen number of hours,
 * and builds the reminder notification. schedule cancels and then re-arms the alarm, and
 * reschedule feeds it the hours saved in shared preferences. post shows the notification, creating
 * its channel on first use, and returns silently when it cannot.
 */
package com.peldetia.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.peldetia.core.notifications.R

/**
 * Recurring reminder to tap I'm OK, every N hours as chosen on the Family
 * plan page. Tapping it opens the app.
 *
 * Scheduled with an inexact repeating alarm so no exact-alarm permission is
 * needed.
 */
object CheckInReminder {

    private const val CHANNEL_ID = "check_in_reminders"
    /**
     * Serves as the notification ID and as the request code of both PendingIntents. One is a
     * broadcast and one an activity, so they do not collide.
     */
    private const val NOTIFICATION_ID = 4107
    /**
     * The PendingIntent is matched by component and action, so every call builds the same one.
     * That is what lets cancel remove an earlier alarm.
     */
    private const val ACTION_REMIND = "com.peldetia.app.CHECK_IN_REMINDER"

    /**
     * Schedule (or cancel) the repeating reminder. [hours] of 0 or less cancels
     * it. The repeating interval is also the delay before the first reminder.
     */
    fun schedule(context: Context, hours: Int) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context)
        // Cancelling first means a new interval replaces the old alarm and does not add a second
        // one.
        alarms.cancel(pending)
        if (hours <= 0) return
        val interval = hours * AlarmManager.INTERVAL_HOUR
        // RTC_WAKEUP wakes the device. Because the alarm is inexact, the system may batch it, so
        // the times drift.
        alarms.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + interval,
            interval,
            pending,
        )
    }

    /** Re-arm from the persisted setting. */
    fun reschedule(context: Context) {
        // A missing key reads as 0, which cancels the alarm.
        schedule(context, context.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE).getInt("check_in_reminder_hours", 0))
    }

    /**
     * FLAG_IMMUTABLE is mandatory on Android 12 and later. FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing intent.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            Intent(context, CheckInReminderReceiver::class.java).setAction(ACTION_REMIND),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Post the reminder notification. */
    internal fun post(context: Context) {
        // On Android 13 and later, notifications need the runtime permission. Without it the
        // reminder is skipped with no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when absent, so the importance the user set on it is kept.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Check-in reminders", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply {
                        description = "The reminder you set on the Family plan page to tell your Safety Circle you're OK."
                    },
            )
        }
        // Open the app when the reminder is tapped.
        val openApp = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            ?.let { PendingIntent.getActivity(context, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        // The same text fills both the collapsed line and the expanded BigTextStyle.
        val body = "Let your Safety Circle know you're OK: open Peldetia and tap I'm OK on Home."
        // The fixed ID replaces any earlier reminder instead of stacking a new one. The tap action
        // is attached only when the package has a launch intent, and auto-cancel dismisses the
        // notification on tap.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_peldetia)
                .setColor(0xFF8E3B46.toInt())
                .setContentTitle("Time to check in")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .apply { openApp?.let { setContentIntent(it) } }
                .build(),
        )
    }
}
