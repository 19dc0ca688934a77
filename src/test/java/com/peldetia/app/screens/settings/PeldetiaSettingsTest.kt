/*
 * A Robolectric test that an update check made too soon after the last fetch answers with the
 * update remembered then, through PeldetiaSettings over the "peldetia_app" shared preferences.
 */
package com.peldetia.app.screens.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.peldetia.app.AppUpdate
import com.peldetia.app.AppUpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeldetiaSettingsTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)

    @Test fun aRateLimitedCheckAnswersWithTheRememberedUpdate() {
        val update = AppUpdate(40, "4.0", "Calmer alerts.", "https://vendor.example/")
        // The second PeldetiaSettings below reads the same preferences file, so it sees the check
        // time of 1,000 ms and this update.
        PeldetiaSettings(prefs).rememberUpdateCheck(1_000L, update)

        // An hour later no check is due, so the update remembered by the last fetch is answered.
        assertEquals(update, AppUpdateCheck.checkNow(PeldetiaSettings(prefs), now = 1_000L + 3_600_000L))
    }
}
