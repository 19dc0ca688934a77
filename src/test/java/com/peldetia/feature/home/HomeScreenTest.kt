/*
 * Tests the home screen: its greeting, texted count and last chat title, sharing the location as a
 * maps link, the SOS button, and a share without location permission. Location comes from a
 * FusedLocationSource whose client is a dynamic proxy that always returns one fixed spot. Sharing
 * goes through shareCurrentLocation with a permission checker whose history reports every
 * permission as already requested. The Compose clock is stepped by hand, so showHome and settle
 * advance frames one at a time.
 */
package com.peldetia.feature.home

import android.Manifest
import android.content.Intent
import android.location.Location
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.peldetia.app.MainActivity
import com.peldetia.app.shareCurrentLocation
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequestHistory
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaTheme
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every method called on the proxy returns a completed Task holding the same Location. The
     * expected maps link contains these coordinates.
     */
    private val fused = FusedLocationSource(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ ->
            Tasks.forResult(Location("fused").apply { latitude = 14.5995; longitude = 120.9842 })
        } as FusedLocationProviderClient,
    )

    private fun showHome(onSos: () -> Unit = {}) {
        val activity = rule.activity
        // The history reports every permission as requested before, and recording a request does
        // nothing.
        val checker = AndroidPermissionChecker(activity, null, object : PermissionRequestHistory {
            override fun hasRequestedBefore(permission: String) = true
            override fun markRequested(permission: String) = Unit
        })
        activity.setContent {
            PeldetiaTheme {
                HomeScreen(
                    emptyList(), onSos, {}, {}, {},
                    MutableStateFlow(VoicePipelinePhase.IDLE), MutableStateFlow(false),
                    userName = "Maria",
                    textedCount = 2,
                    lastChatTitle = "Flood near the school",
                    onShareLocation = { shareCurrentLocation(activity, checker, fused) },
                )
            }
        }
        // The doodles and the mascot move forever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        // This first frame composes the screen.
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * Three rounds of sleep, looper idle and one frame, so that the location task and the share
     * can finish.
     */
    private fun settle() = repeat(3) {
        Thread.sleep(50)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeByFrame()
    }

    @Test fun homeGreetsCountsAndSharesTheLocationAsAMapsLink() {
        // Granting fine location lets the share reach the chooser. The second test skips this.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var sos = 0
        showHome(onSos = { sos++ })
        rule.onNodeWithText("Maria", substring = true).assertExists()
        rule.onNodeWithText("2 people get texts").assertExists()
        rule.onNodeWithText("Flood near the school", substring = true).assertExists()

        rule.onNodeWithContentDescription("Share where you are").performClick()
        settle()
        // The share is expected to open a chooser that wraps an intent whose EXTRA_TEXT holds the
        // link.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated.
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://maps.google.com/?q=14.5995,120.9842"))

        rule.onNodeWithContentDescription("SOS").performClick()
        assertEquals(1, sos)
    }

    @Test fun aShareWithoutLocationPermissionLeavesANoteAndNoSheet() {
        showHome()
        rule.onNodeWithContentDescription("Share where you are").performClick()
        settle()
        rule.onNodeWithText("I couldn't get your location. Turn location on and try again.").assertExists()
        // A null here means the click started no activity at all.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivity)
    }
}
