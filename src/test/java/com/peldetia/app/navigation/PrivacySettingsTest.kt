/*
 * A Robolectric Compose test of the privacy settings page, shown alone in a NavHost next to a
 * Welcome placeholder. A local account is signed up first, so the page has an address to show, and
 * the clock is stepped by hand. Tapping the node labelled with the account's email must sign the
 * user out and leave navigation on Welcome.
 */
package com.peldetia.app.navigation

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldetia.app.MainActivity
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.core.backend.auth.LocalAuthRepository
import com.peldetia.designsystem.PeldetiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun privacyPageShowsTheAccountAndSigningOutReturnsToWelcome() {
        val auth = LocalAuthRepository(rule.activity.application)
        runBlocking { auth.signUp("ana@example.com", "calm-sea-42") }
        lateinit var nav: NavHostController
        // The page's mascot moves forever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.SettingsPrivacy.route) {
                    composable(PeldetiaDestination.SettingsPrivacy.route) {
                        // The values after auth are fixed, the other callbacks do nothing, and the
                        // delete callback answers DeleteAccountOutcome.Failed.
                        PrivacySettingsContent(auth, false, null, false, nav, {}, { DeleteAccountOutcome.Failed })(this, it)
                    }
                    composable(PeldetiaDestination.Welcome.route) { Text("welcome") }
                }
            }
        }
        rule.mainClock.advanceTimeBy(1_000)
        // The account row is clicked through its semantics action; one more second lets the
        // sign-out and the navigation finish.
        rule.onNodeWithText("ana@example.com").performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(1_000)
        assertNull(auth.currentUserId())
        assertEquals(PeldetiaDestination.Welcome.route, nav.currentDestination?.route)
    }
}
