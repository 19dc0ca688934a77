package com.peldetia.app.navigation

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.material3.Text
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldetia.app.MainActivity
import com.peldetia.designsystem.PeldetiaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingPathTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun welcomeBeginWalksTheIntroPagesToCreateAccount() {
        var welcomeCompleted = false
        val loggingIn = mutableStateOf(false)
        lateinit var nav: NavHostController
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.Welcome.route) {
                    composable(PeldetiaDestination.Welcome.route) {
                        // The returned body is called with the scope and back stack entry that
                        // composable provides.
                        WelcomeDestinationContent({ welcomeCompleted = true }, nav, loggingIn, {})(this, it)
                    }
                    composable(PeldetiaDestination.Onboarding.route, content = onboardingIntroContent(nav))
                    composable(PeldetiaDestination.CreateAccount.route) { Text("account") }
                }
            }
        }
        rule.onNodeWithText("Get Started").performClick()
        // The intro's mascot breathes forever, so its clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        // With auto-advance off, two seconds are stepped by hand so the transition ends and the
        // completion callback has run.
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(welcomeCompleted)
        // Three pages: Next, Next, then Get Started hands over to account creation.
        repeat(2) {
            rule.onNodeWithText("Next").performClick()
            rule.mainClock.advanceTimeBy(2_000)
        }
        rule.onNodeWithText("Get Started").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(PeldetiaDestination.CreateAccount.route, nav.currentDestination?.route)
        // Starting from Get Started leaves loggingIn false, so account creation opens in sign-up
        // mode.
        assertEquals(false, loggingIn.value)
    }

    @Test fun welcomeLogInOpensAccountCreationInLogInMode() {
        val loggingIn = mutableStateOf(false)
        lateinit var nav: NavHostController
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.Welcome.route) {
                    composable(PeldetiaDestination.Welcome.route) {
                        WelcomeDestinationContent({}, nav, loggingIn, {})(this, it)
                    }
                    composable(PeldetiaDestination.CreateAccount.route) { Text("account") }
                }
            }
        }
        rule.onNodeWithText("I already have an account").performClick()
        // Auto-advance stays on in this test, so waitForIdle lets the navigation finish.
        rule.waitForIdle()
        assertEquals(PeldetiaDestination.CreateAccount.route, nav.currentDestination?.route)
        // The log-in choice sets the shared flag before navigating.
        assertTrue(loggingIn.value)
    }
}
