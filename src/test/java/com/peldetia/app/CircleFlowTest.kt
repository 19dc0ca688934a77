/*
 * Drives the Safety Circle flows through MainActivity. Helpers tap text through its semantics
 * after waiting for it to show, fill fields found by content description, and read the signed-in
 * user's saved contacts. The tests add, edit and remove contacts; follow an unpaid owner's invite
 * to the paywall and its checkout intent; check that an unpaid owner's reminder doesn't bring up a
 * home check-in prompt; and run a paid owner's invite from share, through a second account's
 * deep-link join and check-in, and back to the owner seeing that check-in. Shared state such as
 * graph, rule, step and on comes from MainActivityTestBase.
 */
package com.peldetia.app

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.backend.PeldetiaBackend
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Issues 16 and 17 from MainActivity: contacts, the circle hub and pages, invite and join, Peldetia+. */
class CircleFlowTest : MainActivityTestBase() {
    private val auth get() = graph.authRepository
    /**
     * The cast assumes the backend is the Available variant; with any other backend this getter
     * throws.
     */
    private val circles get() = (graph.backend as PeldetiaBackend.Available).safetyCircleRepository

    /**
     * step waits until the text is on screen, and onFirst picks the first match when more than one
     * node carries it.
     */
    private fun tap(text: String) {
        step { shows(text) }
        // Clicked through its semantics: scrolling under the hand-stepped clock never settles.
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(field: String, text: String) = rule.onNodeWithContentDescription(field).performTextReplacement(text)

    /**
     * Gives an empty list when the user has no saved profile.
     */
    private fun contacts() = runBlocking { graph.profileRepository.getProfile(auth.currentUserId()!!)?.contacts.orEmpty() }

    // Fills the add-contact form and saves it, back to the hub.
    private fun add(number: String, name: String) {
        type("Phone number", number)
        type("Name (optional)", name)
        tap("Add to circle")
        on(PeldetiaDestination.SafetyCircle)
    }

    @Test fun contactsAreAddedEditedAndRemoved() {
        onHome()
        tap("Circle")
        on(PeldetiaDestination.SafetyCircle)
        tap("Add someone")
        on(PeldetiaDestination.AddContact)
        // A five-digit number is rejected, which checks the form's validation before a valid
        // contact is added.
        type("Phone number", "12345")
        tap("Add to circle")
        step { shows("That number doesn't look right.") }
        add("0917 123 4567", "Ana")
        tap("Add someone else")
        on(PeldetiaDestination.AddContact)
        add("0918 765 4321", "Ben")
        step { shows("2 of 5 people added") }

        tap("See everyone")
        on(PeldetiaDestination.FamilyFriends)
        // The content description is matched as a substring, because the contact's row text goes
        // on after the name.
        rule.onNodeWithContentDescription("Ana,", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        on(PeldetiaDestination.ContactEdit)
        tap("Nanay")
        tap("Save contact")
        on(PeldetiaDestination.FamilyFriends)
        rule.onNodeWithContentDescription("Options for Ben").performSemanticsAction(SemanticsActions.OnClick)
        tap("Remove")
        step { shows("Remove Ben?") }
        // The first "Remove" is the row's menu item and this second one is the dialog's confirm
        // button; step then waits until the store holds a single contact.
        tap("Remove")
        step { contacts().size == 1 }
        assertEquals(listOf("Ana" to "Nanay"), contacts().map { it.name to it.relationship })
    }

    @Test fun anUnpaidOwnersInviteOpensThePaywallWhoseMonthlyOpensTheCheckout() {
        onHome()
        tap("Circle")
        on(PeldetiaDestination.SafetyCircle)
        step { shows("Peldetia+") }
        tap("Add someone")
        on(PeldetiaDestination.AddContact)
        tap("Send invite link")
        on(PeldetiaDestination.Paywall)

        tap("Monthly")
        step { has("Finish in PayPal") }
        // The household id is read here so the expected checkout URL can include it.
        val householdId = runBlocking { circles.getOwnedHouseholdId(auth.currentUserId()!!) }
        // nextStartedActivity takes the started intent off Robolectric's queue, so each intent can
        // be checked only once.
        val checkout = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://plus-checkout.example/checkout?=$householdId&plan=monthly", checkout.dataString)
        tap("Restore purchase")
        step { has("No Peldetia+ found for your circle yet") }
    }

    @Test fun anUnpaidOwnerWhoSetAReminderSeesNoCheckInPromptOnHome() {
        onHome()
        // Navigates straight to the members page without going through the hub.
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.CircleMembers.route) }
        on(PeldetiaDestination.CircleMembers)
        tap("Check-in reminder")
        tap("Every 8 hours")
        tap("Home")
        on(PeldetiaDestination.Home)
        // The prompt's look-up of the circle answers within a few frames.
        rule.mainClock.advanceTimeBy(2_000)
        ShadowLooper.idleMainLooper()
        assertFalse(has("know you're OK?"))
    }

    @Test fun aPaidOwnersInviteIsJoinedFromTheLinkAndACheckInShows() {
        onHome()
        val owner = auth.currentUserId()!!
        runBlocking {
            // Peldetia+ is set by the billing backend; only a test sets it here.
            FirebaseFirestore.getInstance().collection("households").document(circles.getOrCreateOwnedHousehold(owner))
                .set(mapOf("peldetia_plus" to true), SetOptions.merge()).await()
            graph.profileRepository.saveProfile(owner, EmergencyProfile(name = "Ana"))
        }
        tap("Circle")
        on(PeldetiaDestination.SafetyCircle)
        tap("Family plan")
        on(PeldetiaDestination.CircleMembers)
        tap("Add someone else")
        // Waits for the share chooser that "Add someone else" starts.
        step { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // createChooser wraps the share intent, so the actual text message is in the chooser's
        // EXTRA_INTENT.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The regex pulls the join link out of the invite message, since the message also names
        // who is inviting.
        val link = Regex("https://circle\\.example/join/\\S+").find(shared.getStringExtra(Intent.EXTRA_TEXT)!!)!!.value

        // A second user opens the link.
        runBlocking {
            auth.logOut()
            auth.signUp("max@example.com", "correct horse")
            auth.sendEmailVerification()
            val firebase = FirebaseAuth.getInstance(FirebaseApp.getInstance())
            // The verification code is taken from the latest verify-email entry in the Firebase
            // Auth outbox and applied, which marks the new account as verified.
            firebase.applyActionCode(firebase.outbox.last { it.kind == "VERIFY_EMAIL" }.code)
            auth.refreshEmailVerified()
        }
        tap("Home")
        on(PeldetiaDestination.Home)
        // Opening the link as an ACTION_VIEW intent takes the second user to the join page through
        // the same route a real tap on the link would.
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        on(PeldetiaDestination.JoinCircle)
        tap("Join Ana's circle")
        tap("Open the circle")
        on(PeldetiaDestination.JoinedCircle)
        tap("I'm OK")
        step { shows("Tell everyone you're OK with one tap. You checked in just now.") }
        tap("Check-in reminder")
        tap("Every 8 hours")
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Picking "Every 8 hours" should schedule an alarm repeating every 28,800,000 ms.
        assertTrue(alarms.any { it.intervalMs == 8 * 60 * 60 * 1000L })
        // On the hub, the sign-in row now leads into the circle they joined.
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.SafetyCircle.route) }
        on(PeldetiaDestination.SafetyCircle)
        step { has("A circle you're in") }

        // The owner sees the member's check-in.
        runBlocking { auth.logOut(); auth.logIn("ana@example.com", "correct horse") }
        // After switching back to the owner's account, the members page should list the new member
        // along with their fresh check-in.
        rule.runOnUiThread { nav().navigate(PeldetiaDestination.CircleMembers.route) }
        on(PeldetiaDestination.CircleMembers)
        step { shows("max") && shows("Checked in just now") }
    }
}
