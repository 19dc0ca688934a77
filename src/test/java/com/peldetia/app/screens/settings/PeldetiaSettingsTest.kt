package com.peldetia.app.screens.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.peldetia.app.AppUpdate
import com.peldetia.app.AppUpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeldetiaSettingsTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)

    @Test fun toggledSettingsSurviveANewStoreOnTheSamePrefs() {
        val first = PeldetiaSettings(prefs)
        first.setWakePhraseEnabled(true)
        first.setSafeMessage("Home now, all fine.")
        first.setCheckInReminderHours(6)
        assertTrue(first.wakePhraseEnabled.value)

        val again = PeldetiaSettings(prefs)
        assertTrue(again.wakePhraseEnabled.value)
        assertEquals("Home now, all fine.", again.safeMessage.value)
        assertEquals(6, again.checkInReminderHours.value)
        // CheckInReminder.reschedule reads the hours straight from this key after a reboot.
        assertEquals(6, prefs.getInt("check_in_reminder_hours", 0))
    }

    @Test fun aRateLimitedCheckAnswersWithTheRememberedUpdate() {
        val update = AppUpdate(40, "4.0", "Calmer alerts.", "https://vendor.example/")
        PeldetiaSettings(prefs).rememberUpdateCheck(1_000L, update)

        // An hour later no check is due, so the update remembered by the last fetch is answered.
        assertEquals(update, AppUpdateCheck.checkNow(PeldetiaSettings(prefs), now = 1_000L + 3_600_000L))
    }
}
