/*
 * Checks that the family alert popup shows an event's status as read from the backend. The order
 * of steps matters. Two accounts sign up, the second owns a household and invites the first, and
 * the owner publishes an active event with a location. Then the first account logs back in and
 * fetches the family view, which is drawn in the popup.
 */
package com.peldetia.feature.family

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.FirebaseApp
import com.peldetia.app.MainActivity
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.designsystem.PeldetiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyAlertPopupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun theAlertShowsTheEventsStatusFromTheBackend() {
        // Clears cached Firebase app instances, so that resolve sets up the backend from scratch.
        FirebaseApp.clearInstancesForTest()
        // The cast fails the test at once if the backend resolves to anything other than
        // Available.
        val backend = PeldetiaBackend.resolve(rule.activity) as PeldetiaBackend.Available
        val view = runBlocking {
            val auth = backend.authRepository
            auth.signUp("gus@example.com", "password1")
            val member = auth.currentUserId()!!
            auth.logOut()
            auth.signUp("hal@example.com", "password1")
            val owner = auth.currentUserId()!!
            val circles = backend.safetyCircleRepository
            val householdId = circles.getOrCreateOwnedHousehold(owner)
            // The member joins through the invite link the owner created, so the member can read
            // the owner's events.
            circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Hal"), member, "Gus")
            backend.emergencyEventPublisher.publishActive("e2", owner, "CAR_CRASH", 1_000L, "Hal Jordan")
            backend.emergencyEventPublisher.publishLocation("e2", 14.6, 121.0)
            auth.logOut()
            auth.logIn("gus@example.com", "password1")
            // The view is read while signed in as the member, after both the join and the publish.
            backend.familyEmergencyViewRepository.getFamilyEmergencyView("e2")
        }
        val alert = FamilyAlertCardState("e2", null, FamilyAlertDetails.Found(view))
        rule.activity.setContent { PeldetiaTheme { FamilyAlertPopup(listOf(alert), {}, {}, {}, {}) } }
        rule.onNodeWithText("Hal needs help").assertExists()
        rule.onNodeWithText("Car crash", substring = true).assertExists()
        rule.onNodeWithText("Their location is shared").assertExists()
    }
}
