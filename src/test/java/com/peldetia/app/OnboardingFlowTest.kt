/*
 * Drives MainActivity end to end through the base class helpers. The first test walks the
 * first-run path: Welcome, the intro pages, sign-up, email confirmation, the location prompt, the
 * emergency profile, the Meet Peldetia tour and Home. It then logs out, restarts and logs back in.
 * The FirebaseAuth instance used here keeps an outbox of mailed action codes, which the tests read
 * to confirm an address or to count verification mails. A Robolectric shadow that makes
 * FirebaseApp.initializeApp return null shows the app falling back to PeldetiaBackend.Unavailable
 * and a LocalAuthRepository. Progress is checked through step conditions on the route and on
 * visible text.
 */
package com.peldetia.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.notifications.PushTokenRegistrar
import com.peldetia.core.notifications.PushTokenSource
import com.peldetia.core.backend.auth.LocalAuthRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class OnboardingFlowTest : MainActivityTestBase() {
    /**
     * Fills the index-th node that accepts text input, in tree order. The account forms put email
     * first and password second; the profile form puts name first and phone second.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test fun beginThroughSignUpVerifyLocationAndProfileReachesHomeAndLogInReturnsThere() {
        step { shows("Get Started") }
        click("Get Started")
        step { shows("Not now") }
        click("Not now")
        step { route() == PeldetiaDestination.Onboarding.route }
        settled()
        // Three intro pages: Next, Next, then Get Started opens account creation.
        repeat(2) {
            click("Next")
            // Each Next is followed by a two-second clock advance, so the page change ends before
            // the next click.
            rule.mainClock.advanceTimeBy(2_000)
        }
        click("Get Started")
        step { route() == PeldetiaDestination.CreateAccount.route }
        settled()
        click("Create account")
        // The first tap on Create account, with empty fields, only shows the two field errors. The
        // tap after typing submits the form.
        step { shows("Enter your email address") && shows("Enter your password") }
        type(0, "ana@example.com")
        type(1, "calm-sea-42")
        click("Create account")

        // The mailed link confirms the address; the screen notices and moves on.
        step { route() == PeldetiaDestination.VerifyEmail.route && shows("Confirm your email") }
        val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance())
        // The flow waits until a VERIFY_EMAIL message is in the outbox, then applies the latest
        // one's code. The verify screen notices by itself and moves on to the location prompt.
        step { auth.outbox.any { it.kind == "VERIFY_EMAIL" } }
        runBlocking { auth.applyActionCode(auth.outbox.last { it.kind == "VERIFY_EMAIL" }.code) }
        step { route() == PeldetiaDestination.LocationPermission.route }
        settled()
        click("Maybe later")
        step { route() == PeldetiaDestination.EmergencyProfile.route }
        settled()
        type(0, "Ana Cruz")
        // The phone number is typed without a country prefix; the saved profile holds it in +63
        // form.
        type(1, "912 345 6789")
        click("Continue")
        // Home hands a new account to the Meet Peldetia tour; leaving it lands on Home.
        step { route() == PeldetiaDestination.MeetPeldetia.route }
        settled()
        // Back is sent through the activity's dispatcher on the UI thread, as a system back press
        // would be.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        step { route() == PeldetiaDestination.Home.route }
        val userId = graph.authRepository.currentUserId()!!
        val saved = runBlocking { graph.profileRepository.getProfile(userId) }!!
        assertEquals("Ana Cruz", saved.name)
        assertEquals("+63 912 345 6789", saved.phoneNumber)

        // Signed out, a new start shows Welcome; logging in with the same account reaches Home.
        graph.authRepository.logOut()
        // Recreating the activity after logOut makes the start screen be chosen again for a
        // signed-out user.
        rule.activityRule.scenario.recreate()
        step { route() == PeldetiaDestination.Welcome.route && shows("I already have an account") }
        settled()
        click("I already have an account")
        step { route() == PeldetiaDestination.CreateAccount.route }
        settled()
        // The messaging SDK gives no token here, so the registrar is handed one; the log-in saves it.
        PushTokenRegistrar::class.java.getDeclaredField("tokenSource").apply { isAccessible = true }.set(
            (graph.backend as PeldetiaBackend.Available).pushTokenRegistrar,
            object : PushTokenSource { override suspend fun currentToken() = "device-token" },
        )
        type(0, "ana@example.com")
        type(1, "calm-sea-42")
        // Logging in stores the injected token on the user's document in the Firestore "users"
        // collection.
        click("Log in")
        step { route() == PeldetiaDestination.Home.route }
        assertEquals(userId, graph.authRepository.currentUserId())
        val user = FirebaseFirestore.getInstance().collection("users").document(userId)
        // The document is read again in each step until fcm_token matches, because the save need
        // not be done by the time Home shows.
        step { runBlocking { user.get().await() }.getString("fcm_token") == "device-token" }
    }

    /**
     * Switching from log-in to sign-up before creating the account should still send exactly one
     * verification mail.
     */
    @Test fun aSignUpAfterSwitchingFromLogInSendsOneVerificationMail() {
        step { shows("I already have an account") }
        settled()
        click("I already have an account")
        on(PeldetiaDestination.CreateAccount)
        click("New here? Create an account")
        step { shows("Create account") }
        type(0, "ana@example.com")
        type(1, "calm-sea-42")
        click("Create account")
        step { route() == PeldetiaDestination.VerifyEmail.route }
        val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance())
        step { auth.outbox.any { it.kind == "VERIFY_EMAIL" } }
        // Counting rather than checking for any mail catches a second mail sent by the mode
        // switch.
        assertEquals(1, auth.outbox.count { it.kind == "VERIFY_EMAIL" })
    }

    /**
     * The shadow applies only to this test, so at startup the app gets no FirebaseApp.
     */
    @Test @Config(shadows = [FirebaseWithoutOptions::class])
    fun withoutFirebaseTheAppStartsAndSignsUpOnThePhone() {
        step { shows("Get Started") }
        assertEquals(PeldetiaBackend.Unavailable, graph.backend)
        // Navigating straight to CreateAccount on the UI thread skips the welcome and intro pages.
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.CreateAccount.route) }
        on(PeldetiaDestination.CreateAccount)
        type(0, "ana@example.com")
        type(1, "calm-sea-42")
        click("Create account")
        // A local account needs no mail, so the sign-up moves on to location.
        step { route() == PeldetiaDestination.LocationPermission.route }
        assertTrue(graph.authRepository is LocalAuthRepository && graph.authRepository.currentUserId() != null)
    }
}

/** Firebase as a build without its google-services options finds it: no default app. */
@Implements(FirebaseApp::class, isInAndroidSdk = false)
class FirebaseWithoutOptions {
    /**
     * Robolectric runs this static in place of FirebaseApp.initializeApp(Context). Its null answer
     * means no default app exists.
     */
    companion object {
        @JvmStatic @Implementation fun initializeApp(context: Context): FirebaseApp? = null
    }
}
