/*
 * Schedules a roughly daily broadcast to UpdateReceiver and, when a check runs, posts one
 * notification about a newer app version. schedule registers an inexact repeating alarm whose
 * PendingIntent carries ACTION_CHECK. checkAndNotify waits while the emergency service runs, asks
 * AppUpdateCheck for an update, and compares its version code with the last one recorded in
 * settings. post builds a low-importance, conversation-style notification tied to a long-lived
 * shortcut and reports whether it was shown. The version is recorded only after a successful post.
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
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.data.engine.EmergencyForegroundService
import com.peldetia.core.notifications.R as CoreNotificationsR
import com.peldetia.designsystem.R as DesignSystemR

object UpdateNotifier {

    private const val CHANNEL_ID = "app_updates"
    /**
     * Serves as the request code of both PendingIntents and as the notification id. One
     * PendingIntent is a broadcast and the other an activity, so the two never match each other.
     */
    private const val NOTIFICATION_ID = 4108
    const val ACTION_CHECK = "com.peldetia.app.CHECK_FOR_UPDATE"

    /** First check an hour from now, then roughly once a day. */
    fun schedule(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context)
        // Removes any alarm set earlier with this same PendingIntent, so calling schedule again
        // restarts the one-hour delay.
        alarms.cancel(pending)
        // RTC does not wake the device, so a due check waits until the device is awake. The first
        // check comes after 3_600_000 ms (1 hour), then about every 86_400_000 ms (24 hours).
        alarms.setInexactRepeating(
            AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_DAY, pending,
        )
    }

    /**
     * The request code and action are the same on every call, so cancel in schedule matches the
     * PendingIntent already registered.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            Intent(context, UpdateReceiver::class.java).setAction(ACTION_CHECK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    internal fun checkAndNotify(
        context: Context,
        settings: PeldetiaSettings,
        force: Boolean = false,
    ) {
        // note returns Unit, so this both logs and leaves before any network check.
        if (EmergencyForegroundService.isRunning()) return note("an emergency is running: waiting")

        val update = AppUpdateCheck.checkNow(settings, force)
        if (update == null) {
            note("nothing newer found")
            return
        }
        // For example, if 42 was announced last, an update with code 42 is skipped and 43 goes on.
        if (update.versionCode <= settings.lastNotifiedUpdate) {
            note("${update.versionName} already announced")
            return
        }
        // The version is recorded only when post returns true, so a failed post is tried again on
        // the next check.
        if (post(context, update)) {
            settings.markUpdateNotified(update.versionCode)
            note("announced ${update.versionName}")
        } else {
            note("could not post (no permission?)")
        }
    }

    private fun post(context: Context, update: AppUpdate): Boolean {
        // From Android 13 on, posting needs the runtime permission; earlier versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false

        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // The channel is created on the first post only; IMPORTANCE_LOW shows it without sound.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "App updates",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Tells you when a newer version of Peldetia is ready to download."
                },
            )
        }

        // Tapping opens update.url in whatever app handles VIEW for it.
        val page = Intent(Intent.ACTION_VIEW, Uri.parse(update.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, page,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val text = buildString {
            append("Version ${update.versionName} is ready to download.")
            // Blank notes add nothing, leaving only the version sentence.
            if (update.notes.isNotBlank()) append(" ${update.notes}")
        }
        // Decode once; reused for the person, the shortcut and the large icon.
        val headIcon = runCatching {
            BitmapFactory.decodeResource(context.resources, DesignSystemR.drawable.peldetia_app_icon)
        }.getOrNull()

        val peldetia = Person.Builder().setName("Peldetia")
            .apply { headIcon?.let { setIcon(IconCompat.createWithBitmap(it)) } }
            .build()
        // A failing shortcut push is swallowed so the notification still posts. Its id matches
        // setShortcutId below.
        runCatching {
            ShortcutManagerCompat.pushDynamicShortcut(
                context,
                ShortcutInfoCompat.Builder(context, "peldetia_updates")
                    .setShortLabel("Peldetia")
                    .setLongLived(true)
                    .setPerson(peldetia)
                    .apply { headIcon?.let { setIcon(IconCompat.createWithBitmap(it)) } }
                    .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
                    .build(),
            )
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setShortcutId("peldetia_updates")
            .setContentIntent(contentIntent)
            .setSmallIcon(CoreNotificationsR.drawable.ic_stat_peldetia)
            .apply { headIcon?.let { setLargeIcon(it) } }
            .setColor(0xFF8E3B46.toInt())
            .setContentTitle("A new Peldetia is ready")
            .setContentText(text)
            .setStyle(
                NotificationCompat.MessagingStyle(peldetia)
                    .addMessage("A new Peldetia is ready. $text", System.currentTimeMillis(), peldetia),
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()
        // The fixed id makes a newer announcement replace an earlier one still shown.
        manager.notify(NOTIFICATION_ID, notification)
        return true
    }

    private fun note(message: String) {
        // Logs only in debug builds.
        if (BuildConfig.DEBUG) android.util.Log.i("AlertRows", "UpdateNotifier: $message")
    }
}
