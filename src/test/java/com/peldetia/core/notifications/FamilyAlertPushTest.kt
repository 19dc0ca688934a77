/*
 * Delivers a data-only FCM message straight to a PeldetiaMessagingService that Robolectric
 * creates. It then checks three effects: a posted notification titled from the owner name, a tap
 * intent that carries the event id and a tap token FamilyAlertTapToken accepts, and a matching
 * entry in FamilyAlertInbox.
 */
package com.peldetia.core.notifications

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyAlertPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun aDataMessagePostsTheFamilyAlertAndKeepsItInTheInbox() {
        val service = Robolectric.buildService(PeldetiaMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("peldetia@fcm").addData("eventId", "e7").addData("ownerName", "Ana").build(),
        )

        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ana needs help", posted.extras.getString("android.title"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("e7", tap.getStringExtra(FamilyAlertNotifier.EXTRA_EMERGENCY_EVENT_ID))
        assertTrue(FamilyAlertTapToken.matches(app, tap.getStringExtra(FamilyAlertNotifier.EXTRA_TAP_TOKEN)))
        assertEquals(listOf("e7" to "Ana"), FamilyAlertInbox(app).current().map { it.eventId to it.ownerName })
    }
}
