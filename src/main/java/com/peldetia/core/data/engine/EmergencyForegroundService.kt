/*
 * Keeps the app running in the foreground while an emergency is in progress, behind an ongoing
 * notification that opens the app. The emergency controller starts it when an emergency begins
 * and stops it when the emergency ends; isRunning tells other parts of the app (the update check)
 * that an emergency is under way.
 */
package com.peldetia.core.data.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.peldetia.core.notifications.R

class EmergencyForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // Restarted by the system if it is killed, as long as the emergency has not been stopped.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only when absent, so the importance the user set on it is kept.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Emergency in progress", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val openApp = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            ?.let { PendingIntent.getActivity(this, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_peldetia)
            .setColor(0xFF8E3B46.toInt())
            .setContentTitle("Emergency in progress")
            .setContentText("Peldetia is keeping your Safety Circle informed. Open it to mark yourself safe.")
            .setOngoing(true)
            .apply { openApp?.let { setContentIntent(it) } }
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "peldetia_emergency"
        private const val NOTIFICATION_ID = 911

        @Volatile
        private var running = false

        /** True between the service's creation and its destruction. */
        fun isRunning(): Boolean = running

        internal fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, EmergencyForegroundService::class.java))
        }

        internal fun stop(context: Context) {
            context.stopService(Intent(context, EmergencyForegroundService::class.java))
        }
    }
}
