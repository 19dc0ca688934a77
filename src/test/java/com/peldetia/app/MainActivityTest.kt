/*
 * Runs MainActivity as a new install per test and checks what the user sees from launch:
 * permission prompts, navigation guards, the SOS path, intents from outside and every route. Each
 * step waits with the base's hand-stepped clock until a route, text or state appears, then asserts
 * on navigation, permission state, started activities or sent texts. Permission dialogs are
 * answered by answer, which waits for the exact request and delivers a result intent like the
 * system's, so the activity's own callback handles each answer in turn.
 */
package com.peldetia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.Unified911FlowState
import com.peldetia.core.notifications.FamilyAlertNotifier
import com.peldetia.core.notifications.FamilyAlertTapToken
import com.peldetia.core.permissions.PermissionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : MainActivityTestBase() {
    // Answers the prompt in flight, as the system dialog would, once it asks for this permission.
    private fun answer(permission: String, granted: Boolean) {
        // Waiting for this exact permission enforces the order in which the activity asks;
        // answering too early would pair the result with the wrong request.
        step { shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.contentEquals(arrayOf(permission)) == true }
        // The grant is made before the result arrives, so checks run inside the callback already
        // see it.
        if (granted) shadowOf(rule.activity.application).grantPermissions(permission)
        // Uses the package manager's request-permission extras, with one name and one matching
        // grant code.
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // The pending request's own intent is used, so receiveResult matches it to that request.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Result delivery runs the activity's callbacks, so it goes through the UI thread.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, result) }
    }

    @Test fun welcomeThenPrimerContinueAsksForEachStartUpPermissionInTurn() {
        step { shows("Get Started") }
        rule.onNodeWithText("Get Started").performClick()
        // The primer flag turns true once Get Started has been handled.
        step { rule.activity.permissionPrimer.value }
        // The primer's Continue runs startStartupPermissions (its dialog window isn't reached
        // by the test here).
        rule.runOnUiThread { rule.activity.startStartupPermissions!!.invoke() }
        // Texts granted, Notifications refused: both answers are kept and the microphone is asked next.
        answer(Manifest.permission.SEND_SMS, granted = true)
        answer(Manifest.permission.POST_NOTIFICATIONS, granted = false)
        answer(Manifest.permission.RECORD_AUDIO, granted = false)
        // The SMS grant from the first answer is reflected in the activity's state.
        assertTrue(rule.activity.smsAllowed.value)
        // A denied prompt is still recorded as asked.
        assertTrue(graph.permissionHistory.hasRequestedBefore(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test fun aLocationGrantMadeWhileAwayShowsOnReturn() {
        step { route() == PeldetiaDestination.Welcome.route }
        // Dropping to STARTED pauses the activity, so the grant happens while it is away.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        // Resuming re-reads both permissions, as the asserts below show.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(PermissionState.Granted, rule.activity.locationPermissionState.value)
        assertTrue(rule.activity.smsAllowed.value)
    }

    @Test fun signedOutUserOnAnAccountRouteLandsOnWelcome() {
        step { route() == PeldetiaDestination.Welcome.route }
        // Settings needs an account, so a signed-out user is sent back to Welcome.
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.Settings.route) }
        step { route() == PeldetiaDestination.Welcome.route && shows("Get Started") }
    }

    @Test fun sosFromWelcomeOpensTheHelpChoiceOnce() {
        step { shows("Emergency? Get help now") }
        rule.onNodeWithText("Emergency? Get help now").performClick()
        step { route() == PeldetiaDestination.SosChoice.route }
        // Two seconds pass to give any repeated navigation time to push a second SosChoice entry.
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(1, nav().currentBackStack.value.count { it.destination.route == PeldetiaDestination.SosChoice.route })
    }

    @Test fun anEmergencyInProgressOpensEmergencyActive() {
        step { route() == PeldetiaDestination.Welcome.route }
        // The SOS is triggered outside the UI; the recreated activity finds it in progress and
        // routes to the emergency screen.
        runBlocking { graph.emergencyController.triggerSos() }
        rule.activityRule.scenario.recreate()
        step { route() == PeldetiaDestination.EmergencyActive.route }
    }

    @Test fun sosThenFireTextsTheCircleOpensTheDialerAndImSafeCelebratesOnHome() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        onHome()
        runBlocking {
            graph.profileRepository.saveProfile(graph.authRepository.currentUserId()!!, EmergencyProfile(name = "Ana",
                contacts = listOf(EmergencyContact("Ben", phoneNumber = "+15550101"), EmergencyContact("Cara", phoneNumber = "+15550102"))))
        }
        rule.onNodeWithContentDescription("SOS").performClick()
        step { shows("Fire") }
        // Waits for the help choice to finish entering before tapping Fire.
        settled()
        rule.onNodeWithText("Fire").performClick()
        step { route() == PeldetiaDestination.EmergencyActive.route && shows("I'm safe") }
        // The controller's state must be one of those that count as in progress.
        assertTrue(runBlocking { graph.emergencyController.observeSnapshot().first() }?.state in EMERGENCY_IN_PROGRESS)
        // The Application armed the graph's episode, so the SOS writes its Room event.
        step { runBlocking { graph.emergencyEventRepository.observeByUser(graph.authRepository.currentUserId()!!).first() }.isNotEmpty() }
        // Play services gives no fix here: both contacts are told so, and the SOS opened the dialer on 911.
        step { graph.episode.circleAlerter.states.value.keys == setOf("+15550101", "+15550102") }
        // The expected text has no location, since no fix is available here.
        assertEquals(emergencyTextForContact("Ana", IncidentType.FIRE, null, null),
            shadowOf(defaultSmsManager(app)).lastSentMultipartTextMessageParams.parts.joinToString(""))
        assertEquals("tel:911", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(Unified911FlowState.Dialing, runBlocking { graph.emergencyController.observeSnapshot().first() }?.unified911FlowState)
        // Matched as a substring, so the button is found whatever else its description says.
        rule.onNodeWithContentDescription("Open dialer again", substring = true).performClick()
        step { shadowOf(app).nextStartedActivity?.dataString == "tel:911" }
        // onFirst because more than one node shows this text.
        rule.onAllNodesWithText("I'm safe").onFirst().performClick()
        step { route() == PeldetiaDestination.Home.route && shows("You're safe. I'm glad.") }
    }

    @Test fun aFamilyAlertTapShowsTheAlertOnHome() {
        onHome()
        // The tap token is read from FamilyAlertTapToken and sent with the event id and owner
        // name, as a notification tap would send them.
        open(Intent(rule.activity, MainActivity::class.java)
            .putExtra(FamilyAlertNotifier.EXTRA_EMERGENCY_EVENT_ID, "e7")
            .putExtra(FamilyAlertNotifier.EXTRA_OWNER_NAME, "Ana")
            .putExtra(FamilyAlertNotifier.EXTRA_TAP_TOKEN, FamilyAlertTapToken.get(rule.activity)))
        step { rule.onAllNodesWithContentDescription("Clear the alert about Ana").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun anInviteLinkOnHomeOpensJoinCircleWithItsCode() {
        onHome()
        // The join code is the last path segment of the link.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://circle.example/join/abc123")))
        step { route() == PeldetiaDestination.JoinCircle.route }
        // The code reaches the JoinCircle entry as its code argument.
        assertEquals("abc123", nav().currentBackStackEntry?.arguments?.getString("code"))
    }

    @Test fun everyDestinationOpensItsScreen() {
        onHome()
        for (destination in PeldetiaDestination.all) {
            // Routes that take arguments are built with routeFor, while the check below compares
            // the destination's route.
            val target = when (destination) {
                PeldetiaDestination.VerifyEmail -> PeldetiaDestination.VerifyEmail.routeFor(false)
                PeldetiaDestination.ConversationDetail -> PeldetiaDestination.ConversationDetail.routeFor("c1")
                PeldetiaDestination.ContactEdit -> PeldetiaDestination.ContactEdit.routeFor(0)
                PeldetiaDestination.JoinCircle -> PeldetiaDestination.JoinCircle.routeFor("abc123")
                else -> destination.route
            }
            rule.runOnUiThread { nav().navigate(target) }
            step { route() == destination.route }
        }
    }
}
