/*
 * Walks the Settings hub of MainActivity. Each row opens its page and back returns to the hub. The
 * wake-phrase toggle is written to the "peldetia_app" preferences. The About page opens three
 * legal texts. Account deletion shows its failure message, and the welcome-screen reset shows Get
 * Started on a new launch. openSettings reaches Home first, then navigates to the Settings route
 * on the UI thread. openFrom and back each pair an action with a wait for the expected
 * destination, so the next click happens on the right screen.
 */
package com.peldetia.app

import android.content.Context
import androidx.test.core.app.ActivityScenario
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.app.screens.settings.PeldetiaSettings
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsFlowTest : MainActivityTestBase() {
    private fun openFrom(row: String, destination: PeldetiaDestination) {
        click(row)
        on(destination)
    }

    private fun back(to: PeldetiaDestination) {
        // Back goes through the activity's OnBackPressedDispatcher on the UI thread, as a system
        // back press would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        on(to)
    }

    private fun openSettings() {
        onHome()
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.Settings.route) }
        on(PeldetiaDestination.Settings)
    }

    @Test fun eachPageOpensFromTheHubAndTheWakePhraseToggleIsKept() {
        openSettings()
        val hub = PeldetiaDestination.Settings
        // Each pair returns to the hub before the next row is clicked, so every row is looked up
        // on the hub itself.
        for ((row, page) in listOf(
            "Notifications" to PeldetiaDestination.SettingsNotifications,
            "General" to PeldetiaDestination.SettingsGeneral,
            "Activity log" to PeldetiaDestination.SettingsActivity,
            "Privacy & Security" to PeldetiaDestination.SettingsPrivacy,
            "About Peldetia" to PeldetiaDestination.SettingsAbout,
        )) {
            openFrom(row, page)
            back(hub)
        }
        openFrom("Voice & Speech", PeldetiaDestination.SettingsVoice)
        click("Listen for the wake phrase")
        // A new PeldetiaSettings over the same preferences file reads the stored value, so this
        // checks that the toggle was saved, not just how the switch looks.
        step { PeldetiaSettings(rule.activity.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)).wakePhraseEnabled.value }
        back(hub)
        openFrom("General", PeldetiaDestination.SettingsGeneral)
        // The tour is opened again from the General page.
        openFrom("Meet Peldetia again", PeldetiaDestination.MeetPeldetia)
    }

    @Test fun aboutShowsTheThreeLegalDocuments() {
        openSettings()
        openFrom("About Peldetia", PeldetiaDestination.SettingsAbout)
        for ((row, page, text) in listOf(
            Triple("Terms of Service", PeldetiaDestination.Terms, "Peldetia is not an emergency service"),
            Triple("Privacy Policy", PeldetiaDestination.Privacy, "Who this is about"),
            Triple("Cookies", PeldetiaDestination.Cookies, "Peldetia does not use cookies."),
        )) {
            openFrom(row, page)
            // Each legal page is checked for a phrase from its own text before going back to
            // About.
            step { has(text) }
            back(PeldetiaDestination.SettingsAbout)
        }
    }

    @Test fun deleteAccountShowsTheOutcomeItGets() {
        openSettings()
        openFrom("Privacy & Security", PeldetiaDestination.SettingsPrivacy)
        click("Delete my account")
        step { shows("Delete everything") }
        click("Delete everything")
        // The PayPal backend of this build can't be reached, so nothing is deleted and the row says so.
        step { has("We could not remove your account just now.") }
        // A failed deletion leaves the user signed in.
        assertTrue(graph.authRepository.currentUserId() != null)
    }

    @Test fun showTheWelcomeScreenAgainOpensTheNextStartOnWelcome() {
        openSettings()
        openFrom("General", PeldetiaDestination.SettingsGeneral)
        // The effect is checked on a separate launch, which use closes when its block ends.
        click("Show the welcome screen again")
        // A new launch, without this activity's saved back stack.
        ActivityScenario.launch(MainActivity::class.java).use { step { shows("Get Started") } }
    }
}
