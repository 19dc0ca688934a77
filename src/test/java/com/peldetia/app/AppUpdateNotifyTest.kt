/*
 * Checks the update notice from start to finish. A local HTTP server on a free port serves version
 * JSON whose code is one above the build's own, and AppUpdateCheck.urlOverride points the check at
 * it. The test sends the update receiver's check broadcast, waits for the one notification, and
 * reads its messaging-style text. It then runs checkAndNotify directly with the same preferences
 * and expects nothing new, so a version that was already announced isn't posted again.
 */
package com.peldetia.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdateNotifyTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Port 0 lets the system pick a free port, and the server starts while the test class is being
     * built, before any test method runs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { exchange ->
            val body = """{"versionCode": ${BuildConfig.VERSION_CODE + 1}, "versionName": "0.9.0"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() {
        // The override is cleared so later tests go back to the normal update URL.
        AppUpdateCheck.urlOverride = null
        server.stop(0)
    }

    @Test fun aNewerVersionOnTheServerIsAnnouncedOnce() {
        // Without this grant the notification could be blocked and the wait below would run out.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppUpdateCheck.urlOverride = "http://127.0.0.1:${server.address.port}/version.json"

        // The alarm's broadcast: UpdateReceiver checks on its own thread.
        app.sendBroadcast(Intent(app, UpdateReceiver::class.java).setAction(UpdateNotifier.ACTION_CHECK).putExtra("force", true))
        ShadowLooper.idleMainLooper()
        // Polls up to 100 times at 100 ms, about ten seconds, because the receiver checks on its
        // own thread.
        repeat(100) { if (notifications.allNotifications.isEmpty()) Thread.sleep(100) }
        val posted = notifications.allNotifications.single()
        val message = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)!!.messages.single()
        assertTrue(message.text.toString().contains("Version 0.9.0 is ready"))

        // The same version on the next check is not announced again.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The same "peldetia_app" preferences the receiver used carry over the version it already
        // announced.
        UpdateNotifier.checkAndNotify(app, PeldetiaSettings(app.getSharedPreferences("peldetia_app", 0)), force = true)
        assertEquals(0, notifications.allNotifications.size)
    }
}
