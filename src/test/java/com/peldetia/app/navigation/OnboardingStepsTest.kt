/*
 * Robolectric Compose tests for onboarding steps and the welcome tour, each rendering one screen
 * inside a small NavHost whose neighbouring destinations are plain Text placeholders. Every
 * setContent reassigns nav, and assertions read nav.currentDestination afterwards to see where the
 * screen sent the user. Tests facing polling or endless animation turn mainClock.autoAdvance off
 * and step time with advanceTimeBy, so each check or typed line happens only when the test moves
 * the clock. Accounts come from LocalAuthRepository, and the email tests wrap it by delegation,
 * overriding only refreshEmailVerified.
 */
package com.peldetia.app.navigation

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.room.Room
import com.peldetia.app.MainActivity
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.LocalAuthRepository
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.permissions.PermissionState
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.components.PeldetiaMeetLine
import com.peldetia.designsystem.components.PeldetiaMeetScreen
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingStepsTest {
    /**
     * Launches MainActivity; each test replaces its content through setContent, so only the
     * composed screen is under test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Assigned inside each composition through rememberNavController; being lateinit, reading it
     * before setContent has run throws.
     */
    private lateinit var nav: NavHostController

    /**
     * Builds a local account repository on the activity's application and signs up one account
     * while blocking, so a user is signed in before any screen appears.
     */
    private fun signedIn(): LocalAuthRepository = LocalAuthRepository(rule.activity.application).also {
        runBlocking { it.signUp("ana@example.com", "calm-sea-42") }
    }

    @Test fun verifyEmailPollsUntilConfirmedThenGoesToTheLocationStep() {
        val local = signedIn()
        var checks = 0
        // The address counts as confirmed from the second check on.
        val auth = object : AuthRepository by local {
            override suspend fun refreshEmailVerified() = ++checks >= 2
        }
        // Composition plus one second of clock runs the first check, which answers false (checks =
        // 1), so the screen stays on VerifyEmail.
        showVerifyEmail(auth)
        assertEquals(1, checks)
        assertEquals(PeldetiaDestination.VerifyEmail.route, nav.currentDestination?.route)
        // Five more seconds in all; the second check within them returns true, and by the end the
        // screen must have navigated to LocationPermission.
        rule.mainClock.advanceTimeBy(4_000)
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(PeldetiaDestination.LocationPermission.route, nav.currentDestination?.route)
    }

    @Test fun verifyEmailStillConfirmsAfterAPauseInterruptsACheck() {
        val local = signedIn()
        var checks = 0
        // The first check hangs until the screen pauses; later ones find the address confirmed.
        val auth = object : AuthRepository by local {
            override suspend fun refreshEmailVerified(): Boolean {
                // awaitCancellation suspends until its coroutine is cancelled, so this first check
                // never returns by itself.
                if (++checks == 1) awaitCancellation()
                return true
            }
        }
        showVerifyEmail(auth)
        assertEquals(1, checks)
        // Moving a resumed activity down to STARTED pauses it, which must cancel the hanging
        // check; returning to RESUMED has to start checking again, and the next check (checks = 2)
        // answers true within one second.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(PeldetiaDestination.LocationPermission.route, nav.currentDestination?.route)
    }

    private fun showVerifyEmail(auth: AuthRepository) {
        // With autoAdvance off, frames and delays run only when the test advances mainClock; the
        // final second runs the first check before callers assert.
        rule.mainClock.autoAdvance = false
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.VerifyEmail.route) {
                    // The entry declares a Boolean "fresh" argument defaulting to true, so the
                    // start destination carries fresh = true without any value being passed.
                    composable(
                        PeldetiaDestination.VerifyEmail.route,
                        listOf(navArgument("fresh") { type = NavType.BoolType; defaultValue = true }),
                    ) { VerifyEmailContent(auth, nav, {}).Content(this, it) }
                    // Placeholder for the next step; only its route is checked.
                    composable(PeldetiaDestination.LocationPermission.route) { Text("location") }
                }
            }
        }
        rule.mainClock.advanceTimeBy(1_000)
    }

    @Test fun aTapInThePauseBeforeTheDetailShowsTheWholeLine() {
        var finished = false
        rule.mainClock.autoAdvance = false
        rule.activity.setContent {
            PeldetiaTheme {
                PeldetiaMeetScreen(listOf(PeldetiaMeetLine(text = "Hi.", detail = "Tap")), onFinished = { finished = true })
            }
        }
        // 750 ms wait, then "Hi." types in 32 + 32 + 300 ms; the 260 ms pause before "Tap" follows.
        rule.mainClock.advanceTimeBy(1_250)
        // The wait above ends at 1,250 ms, inside the pause: the line is typed by 750 + 32 + 32 +
        // 300 = 1,114 ms and the pause runs until 1,374 ms. A tap here must bring in the whole
        // line, detail included.
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeBy(1_000)
        // With the line complete, a second tap finishes the screen, and onFinished must have run
        // within 100 ms.
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeBy(100)
        assertTrue(finished)
    }

    @Test fun locationStepAsksThenContinuesToTheProfileOnceGranted() {
        // Starts NotRequested; the request lambda only counts calls, so the test moves the state
        // to Granted itself.
        val state = MutableStateFlow<PermissionState>(PermissionState.NotRequested)
        var asked = 0
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.LocationPermission.route) {
                    composable(PeldetiaDestination.LocationPermission.route) {
                        LocationPermissionContent(state, { asked++ }, {}, nav).Content(this, it)
                    }
                    composable(PeldetiaDestination.EmergencyProfile.route) { Text("profile") }
                }
            }
        }
        // Allow location must call the request lambda exactly once; performScrollTo brings the
        // button into view first.
        rule.onNodeWithText("Allow location").performScrollTo().performClick()
        assertEquals(1, asked)
        state.value = PermissionState.Granted
        // Once the state is Granted, Continue must navigate to EmergencyProfile; autoAdvance is on
        // in this test, so waitForIdle lets the navigation settle.
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(PeldetiaDestination.EmergencyProfile.route, nav.currentDestination?.route)
    }

    @Test fun emergencyProfileSavesNameAndPhoneThenGoesHome() {
        val auth = signedIn()
        // Queries run in place, so the save resumes on the main thread as on a device.
        val db = Room.inMemoryDatabaseBuilder(rule.activity, PeldetiaDatabase::class.java)
            .allowMainThreadQueries().setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
        // Repository over the in-memory database's user DAO; the saved profile is read back
        // through it at the end.
        val profiles = RoomEmergencyProfileRepository(db.userDao())
        // The hero's mascot moves forever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.EmergencyProfile.route) {
                    composable(PeldetiaDestination.EmergencyProfile.route) {
                        EmergencyProfileContent(auth, nav, profiles).Content(this, it)
                    }
                    composable(PeldetiaDestination.Home.route) { Text("home") }
                }
            }
        }
        rule.mainClock.advanceTimeBy(1_000)
        // The first text field takes the name and the second the phone number, in the order the
        // semantics tree lists them.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Ana Cruz")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("912 345 6789")
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Continue").performSemanticsAction(SemanticsActions.OnClick)
        // Because the clock is manual, each poll advances it 100 ms so the save and the navigation
        // can progress; waitUntil gives up after 5,000 ms.
        rule.waitUntil(5_000) {
            rule.mainClock.advanceTimeBy(100)
            nav.currentDestination?.route == PeldetiaDestination.Home.route
        }
        val saved = runBlocking { profiles.getProfile(auth.currentUserId()!!) }!!
        assertEquals("Ana Cruz", saved.name)
        // The typed "912 345 6789" is stored with a "+63 " prefix.
        assertEquals("+63 912 345 6789", saved.phoneNumber)
        db.close()
    }

    @Test fun meetPeldetiaOpensFromGeneralSettingsAndBackClearsThePendingTour() {
        // Pending is set first so the final assertion shows that backing out of the tour clears
        // it.
        val settings = PeldetiaSettings(rule.activity.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE))
        settings.setWelcomeTourPending(true)
        rule.mainClock.autoAdvance = false
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.SettingsGeneral.route) {
                    composable(PeldetiaDestination.SettingsGeneral.route) {
                        GeneralSettingsRouteContent({}, settings, nav)(this, it)
                    }
                    composable(PeldetiaDestination.MeetPeldetia.route) {
                        MeetPeldetiaEntry(settings, nav, {})(this, it)
                    }
                }
            }
        }
        rule.mainClock.advanceTimeBy(1_000)
        // Opens MeetPeldetia from the general settings page.
        rule.onNodeWithText("Meet Peldetia again").performSemanticsAction(SemanticsActions.OnClick)
        // The first line types out; a tap then moves to the second.
        rule.mainClock.advanceTimeBy(15_000)
        assertEquals(PeldetiaDestination.MeetPeldetia.route, nav.currentDestination?.route)
        rule.onNodeWithText("Hello! I'm Peldetia. I'm so happy you're here!", substring = true).assertExists()
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeBy(15_000)
        rule.onNodeWithText("If you're ever in danger, press SOS.", substring = true).assertExists()
        // onBackPressed must run on the UI thread, hence runOnUiThread; the two seconds after it
        // let the pop and the settings change take effect.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.mainClock.advanceTimeBy(2_000)
        assertFalse(settings.welcomeTourPending.value)
        assertEquals(PeldetiaDestination.SettingsGeneral.route, nav.currentDestination?.route)
    }
}
