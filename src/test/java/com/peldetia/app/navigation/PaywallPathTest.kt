/*
 * Robolectric tests of the Peldetia+ paywall against the Firebase backend resolved from the
 * activity, plus a local HTTP server for the student check. Before each test the Firebase
 * instances are cleared, an owner account is signed up and a PayPalEntitlementRepository is built
 * from the checkout URL, the circle repository, an ID-token provider and the current user.
 * openPaywall shows the paywall route beside a "gates:" line reporting the Plus probe and the
 * Circle plan, so one screen shows both what the paywall says and what gated features read.
 * Checkouts are observed as activities started through Robolectric's shadow.
 */
package com.peldetia.app.navigation

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.peldetia.app.BuildConfig
import com.peldetia.app.MainActivity
import com.peldetia.app.PayPalEntitlementRepository
import com.peldetia.app.payPalIdToken
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.billing.PurchaseOutcome
import com.peldetia.core.billing.RevenueCatEntitlementRepository
import com.peldetia.core.billing.SubscriptionTier
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.feature.safetycircle.CirclePlan
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallPathTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved per test; the cast throws unless resolve returns Available.
     */
    private lateinit var backend: PeldetiaBackend.Available
    private lateinit var payPal: PayPalEntitlementRepository
    private lateinit var nav: NavHostController
    private val auth get() = backend.authRepository
    private val circles get() = backend.safetyCircleRepository

    /**
     * clearInstancesForTest drops the Firebase instances left by an earlier test, so resolve
     * builds new ones.
     */
    @Before fun signedInOwner() = runBlocking {
        FirebaseApp.clearInstancesForTest()
        backend = PeldetiaBackend.resolve(rule.activity) as PeldetiaBackend.Available
        auth.signUp("owner@example.com", "password1")
        // The token and the user id are lambdas read on each use, so a later sign-in changes what
        // they return.
        payPal = PayPalEntitlementRepository(
            BuildConfig.PELDETIA_PLUS_CHECKOUT_URL, circles, { payPalIdToken(auth) },
            currentUserId = { auth.currentUserId() },
        )
    }

    /** The paywall's own entry, with the Home Plus flag and the Circle plan read beside it. */
    private fun openPaywall() {
        rule.activity.setContent {
            PeldetiaTheme {
                // produceState starts at false and at Unknown paired with false, so the gates line
                // shows those until the probe and circleState deliver.
                val plus by produceState(false) { with(PeldetiaPlusActiveProbe(payPal)) { invoke() } }
                val plan by produceState(CirclePlan.Unknown to false) { circleState(circles, auth.currentUserId()) }
                Column {
                    Text("gates: $plus ${plan.first}")
                    nav = rememberNavController()
                    NavHost(nav, PeldetiaDestination.Paywall.route) {
                        composable(
                            PeldetiaDestination.Paywall.route,
                            content = paywallScreenContent(payPal, circles, true, auth, nav, {}, {}, {}),
                        )
                        // Placeholder whose route is checked after Manage your circle.
                        composable(PeldetiaDestination.CircleMembers.route) { Text("circle members") }
                    }
                }
            }
        }
        rule.waitForIdle()
    }

    @Test fun monthlyOpensTheCheckoutForTheHouseholdAndRestoreFindsNothing() {
        openPaywall()
        rule.onNodeWithText("Monthly").performScrollTo().performClick()
        rule.waitForIdle()

        val householdId = runBlocking { circles.getOwnedHouseholdId(auth.currentUserId()!!) }
        // Monthly must start a VIEW intent for the checkout URL carrying the owned household id
        // and plan=monthly; nextStartedActivity takes the next started intent off Robolectric's
        // queue.
        val checkout = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://plus-checkout.example/checkout?=$householdId&plan=monthly", checkout.dataString)
        rule.onNodeWithText("Finish in PayPal", substring = true).assertExists()

        // Restore with no paid household reports that nothing was found, and the gates line stays
        // false and Inactive.
        rule.onNodeWithText("Restore purchase").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("No Peldetia+ found for your circle yet", substring = true).assertExists()
        rule.onNodeWithText("gates: false Inactive").assertExists()
    }

    @Test fun aPaidHouseholdOpensTheGates() {
        runBlocking {
            // The owned household is created first so there is a document to mark paid; the merge
            // keeps its other fields.
            val householdId = circles.getOrCreateOwnedHousehold(auth.currentUserId()!!)
            // Peldetia+ is set by the billing backend; only a test sets it here.
            FirebaseFirestore.getInstance().collection("households").document(householdId)
                .set(mapOf("peldetia_plus" to true), SetOptions.merge()).await()
        }
        // The household is paid before the paywall opens, so both gate values and the thank-you
        // text show at once.
        openPaywall()
        rule.onNodeWithText("gates: true Active").assertExists()
        rule.onNodeWithText("Peldetia+ is on for your circle. Thank you!").assertExists()
        rule.onNodeWithText("Manage your circle").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(PeldetiaDestination.CircleMembers.route, nav.currentDestination?.route)
    }

    @Test fun theStudentPlanOpensCheckoutOnlyOnceTheBackendConfirmsTheSchool() {
        var confirmed = false
        // Port 0 takes a free port, read back below through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/student-pass") { exchange ->
                assertTrue(exchange.requestHeaders.getFirst("Authorization").startsWith("Bearer "))
                // Unconfirmed: 403 with the message as body; confirmed: 200 with an empty body,
                // sent with length -1, which HttpServer takes as no body.
                val body = (if (confirmed) "" else "Confirm your school e-mail first.").toByteArray()
                exchange.sendResponseHeaders(if (confirmed) 200 else 403, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // A fresh account on a campus address replaces the owner for this test.
        auth.logOut()
        runBlocking { auth.signUp("ana@campus.example", "password1") }
        val base = "http://127.0.0.1:${server.address.port}"
        // Rebuilt against the local server, so both the student check and the checkout URL use its
        // base.
        payPal = PayPalEntitlementRepository(base, circles, { payPalIdToken(auth) }, currentUserId = { auth.currentUserId() })
        openPaywall()

        rule.onNodeWithText("Student").performScrollTo().performClick()
        // The refusal text must show and no checkout may start.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Confirm your school e-mail first.").fetchSemanticsNodes().isNotEmpty() }
        assertNull(shadowOf(rule.activity).nextStartedActivity)

        confirmed = true
        rule.onNodeWithText("Student").performScrollTo().performClick()
        // peekNextStartedActivity leaves the intent queued, so the next call can still take it.
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val householdId = runBlocking { circles.getOwnedHouseholdId(auth.currentUserId()!!) }
        assertEquals("$base/checkout?=$householdId&plan=student", shadowOf(rule.activity).nextStartedActivity.dataString)
        server.stop(0)
    }

    @Test fun withoutAStoreKeyRevenueCatAnswersUnpaid() = runBlocking {
        // Built from only an entitlement name and a user id provider; every call below must answer
        // unpaid or Failure.
        val revenueCat = RevenueCatEntitlementRepository("peldetia_plus") { auth.currentUserId() }
        assertFalse(revenueCat.isSubscribed())
        assertTrue(revenueCat.purchase(rule.activity, SubscriptionTier.MONTHLY) is PurchaseOutcome.Failure)
        assertTrue(revenueCat.restorePurchases() is PurchaseOutcome.Failure)
    }
}
