/*
 * Covers the check-in reminder alarm. Scheduling six hours should set an alarm repeating every
 * 21,600,000 ms, and firing its PendingIntent should post a "Time to check in" notification. A
 * boot broadcast should re-arm the alarm from the saved hours, 3 giving 10,800,000 ms, and
 * scheduling zero should remove it. The helper at the bottom picks out the reminder's alarm by its
 * receiver class.
 */
package com.peldetia.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CheckInReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = app.getSystemService(AlarmManager::class.java)

    @Test fun theReminderAlarmPostsTheCheckInNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CheckInReminder.schedule(app, 6)
        val alarm = reminderAlarm()!!
        assertEquals(6 * 60 * 60 * 1000L, alarm.intervalMs)

        // Sending the PendingIntent directly stands in for the alarm firing, without moving the
        // clock forward.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Time to check in", posted.single().extras.getString("android.title"))
    }

    @Test fun bootReArmsFromTheSavedHoursAndZeroCancels() {
        // commit writes synchronously, so the saved hours are already there when the boot receiver
        // reads them.
        app.getSharedPreferences("peldetia_app", 0).edit().putInt("check_in_reminder_hours", 3).commit()
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(3 * 60 * 60 * 1000L, reminderAlarm()!!.intervalMs)

        // Zero hours means off, so scheduling it should leave no reminder alarm at all.
        CheckInReminder.schedule(app, 0)
        assertNull(reminderAlarm())
    }

    // Boot also re-arms the update check, so pick the alarm aimed at the reminder receiver.
    private fun reminderAlarm() = shadowOf(alarms).scheduledAlarms.singleOrNull {
        // Alarms are matched by the receiver class their intent targets, and singleOrNull gives
        // null when there is no reminder alarm.
        shadowOf(it.operation).savedIntent.component?.className == CheckInReminderReceiver::class.java.name
    }
}
