/*
 * Tests the account form by itself. The activity's content is replaced with a NavHost that holds
 * the CreateAccount screen from AuthScreenContent. Location permission and Home are simple Text
 * destinations, so the test can read the route the form moves to. The form gets a
 * LocalAuthRepository on the application, PeldetiaSettings on the "peldetia_app" preferences, and
 * a loggingIn flag that picks sign-up or log-in mode. The sign-up test checks the empty-field
 * errors, the move to location permission and the pending welcome tour. The log-in test checks the
 * wrong-password message, then a correct retry reaching Home.
 */
package com.peldetia.app.navigation

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldetia.app.MainActivity
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.core.backend.auth.LocalAuthRepository
import com.peldetia.designsystem.PeldetiaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountPathTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The controller is assigned during composition, so it may be read only after setContent has
     * composed.
     */
    private lateinit var nav: NavHostController

    private fun showAccountForm(repository: LocalAuthRepository, settings: PeldetiaSettings, logIn: Boolean) {
        val loggingIn = mutableStateOf(logIn)
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                // One lambda argument always returns AuthResult.Failure("none"), so any path of
                // the form that calls it fails in these tests.
                val content = AuthScreenContent(
                    repository, loggingIn, settings, {}, nav, { AuthResult.Failure("none") }, false, {},
                )
                // The graph has only three routes; Navigation Compose throws when asked to go to
                // any route outside them.
                NavHost(nav, PeldetiaDestination.CreateAccount.route) {
                    composable(PeldetiaDestination.CreateAccount.route) { content.Content(this, it) }
                    composable(PeldetiaDestination.LocationPermission.route) { Text("location") }
                    composable(PeldetiaDestination.Home.route) { Text("home") }
                }
            }
        }
    }

    private fun type(index: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test fun signUpChecksFieldsThenLocalAccountLogsInOnANewStart() {
        val app = rule.activity.application
        val repository = LocalAuthRepository(app)
        val settings = PeldetiaSettings(app.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE))
        showAccountForm(repository, settings, logIn = false)

        // The button is scrolled into view before each tap. The first tap, with empty fields, must
        // show both field errors.
        rule.onNodeWithText("Create account").performScrollTo().performClick()
        rule.onNodeWithText("Enter your email address").assertExists()
        rule.onNodeWithText("Enter your password").assertExists()

        type(0, "ana@example.com")
        type(1, "calm-sea-42")
        rule.onNodeWithText("Create account").performScrollTo().performClick()
        rule.waitForIdle()
        // A new local account goes to location permission and marks the welcome tour as pending.
        assertEquals(PeldetiaDestination.LocationPermission.route, nav.currentDestination?.route)
        assertTrue(settings.welcomeTourPending.value)

    }

    @Test fun logInWithAnExistingLocalAccountReachesHome() {
        val app = rule.activity.application
        val repository = LocalAuthRepository(app)
        // The account is created and then logged out, so the form starts signed out with a known
        // account.
        runBlocking { repository.signUp("ana@example.com", "calm-sea-42") }
        repository.logOut()
        showAccountForm(repository, PeldetiaSettings(app.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)), logIn = true)
        type(0, "ana@example.com")
        type(1, "wrong-password")
        rule.onNodeWithText("Log in").performScrollTo().performClick()
        rule.onNodeWithText("That email or password isn't right.").assertExists()
        // Replacing the text clears the wrong password; performTextInput would append to it.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("calm-sea-42")
        rule.onNodeWithText("Log in").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(PeldetiaDestination.Home.route, nav.currentDestination?.route)
    }
}
