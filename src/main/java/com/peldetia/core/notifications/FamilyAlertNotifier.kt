/*
 * Turns a push payload into a high-priority system notification and, when the payload names an
 * event, records that event in the inbox first. Each event gets its own notification id, derived
 * from the event id. That id also serves as the PendingIntent request code and lets cancel remove
 * exactly that notification. Payloads without an event id share one generic id and fall back to
 * caller-supplied text.
 */
package com.peldetia.core.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Server-sent high-priority alert for someone in the alert recipient's Safety Circle.
 */
class FamilyAlertNotifier(
    private val context: Context,
    private val inbox: FamilyAlertInbox = FamilyAlertInbox(context),
) {
    fun onAlert(data: Map<String, String>, fallbackTitle: String? = null, fallbackBody: String? = null) {
        // A missing or blank event id yields null, which skips the inbox and produces the generic
        // notification.
        val eventId = data[DATA_EVENT_ID]?.takeIf(String::isNotBlank)
        val ownerName = data[DATA_OWNER_NAME]?.trim()?.takeIf(String::isNotEmpty)
        eventId?.let { inbox.add(it, ownerName) }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // On Android 8 and later a notification is not shown unless its channel exists, so the
        // channel is checked on every alert.
        ensureChannel(manager)
        manager.notify(notificationIdFor(eventId), build(eventId, ownerName, fallbackTitle, fallbackBody))
    }

    fun cancel(eventId: String) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(notificationIdFor(eventId))
    }

    internal fun build(
        eventId: String?,
        ownerName: String?,
        fallbackTitle: String?,
        fallbackBody: String?,
    ): Notification {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                eventId?.let { putExtra(EXTRA_EMERGENCY_EVENT_ID, it) }
                ownerName?.let { putExtra(EXTRA_OWNER_NAME, it) }
                // The per-install tap token lets the launched activity confirm, through
                // FamilyAlertTapToken.matches, that the launch came from this notification.
                putExtra(EXTRA_TAP_TOKEN, FamilyAlertTapToken.get(context))
            }
        val pending = intent?.let {
            // Extras are not part of PendingIntent identity, so the per-event request code keeps
            // one event's tap from carrying another event's extras, while FLAG_UPDATE_CURRENT
            // refreshes them for the same event.
            PendingIntent.getActivity(
                context,
                notificationIdFor(eventId),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Fallback text applies only to generic alerts; with an event id but no owner name, the
        // title reads "Someone in your circle needs help" and the body starts with "They".
        val title = if (eventId == null) fallbackTitle ?: GENERIC_TITLE
        else ownerName?.let { "$it needs help" } ?: "Someone in your circle needs help"
        val body = if (eventId == null) fallbackBody ?: GENERIC_BODY
        else "${ownerName ?: "They"} started an emergency in Peldetia. Tap to see what's happening."

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .also { builder -> pending?.let(builder::setContentIntent) }
            .setSmallIcon(R.drawable.ic_stat_peldetia)
            .setColor(PELDETIA_BERRY)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()
    }

    private fun ensureChannel(manager: NotificationManager) {
        // Once a channel exists, its user-adjustable settings are kept, so an existing channel is
        // left untouched.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Family alerts",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "When someone in your Safety Circle starts an emergency."
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    /**
     * notificationIdFor masks the hash to 30 bits so the sum stays positive: a hash of -1 becomes
     * 1,073,741,823, and adding 2,002 gives 1,073,743,825, still below Int.MAX_VALUE.
     */
    companion object {
        const val CHANNEL_ID = "peldetia_family_alert"
        const val DATA_EVENT_ID = "eventId"
        const val DATA_OWNER_NAME = "ownerName"
        const val EXTRA_EMERGENCY_EVENT_ID = "com.peldetia.EMERGENCY_EVENT_ID"
        const val EXTRA_OWNER_NAME = "com.peldetia.EMERGENCY_OWNER_NAME"
        const val EXTRA_TAP_TOKEN = "com.peldetia.ALERT_TAP_TOKEN"
        private const val GENERIC_NOTIFICATION_ID = 2001
        private const val GENERIC_TITLE = "Peldetia emergency alert"
        private const val GENERIC_BODY = "A member of your Safety Circle needs you."
        private const val PELDETIA_BERRY = 0xFF8E3B46.toInt()

        // Event ids map above the generic id so they never collide with it.
        fun notificationIdFor(eventId: String?): Int =
            if (eventId == null) GENERIC_NOTIFICATION_ID
            else (eventId.hashCode() and 0x3fffffff) + 2_002
    }
}
