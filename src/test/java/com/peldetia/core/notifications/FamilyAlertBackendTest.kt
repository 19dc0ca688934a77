/*
 * Runs the family-alert backend against Firebase set up on the Robolectric application context. It
 * covers saving a push token, confirming delivery of a notification event, and who may read a
 * family emergency view. @Before clears the Firebase instances, starts a new app, and builds
 * Firestore and the auth repository from it, so each test begins signed out. Tests put fixture
 * documents straight into Firestore, act through the repositories, and check what reads return for
 * different signed-in users.
 */
package com.peldetia.core.notifications

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.auth.FirebaseAuthRepository
import com.peldetia.core.backend.family.FamilyEmergencyNotAvailableException
import com.peldetia.core.data.family.FamilyEmergencyLocation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyAlertBackendTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: FirebaseApp
    private lateinit var firestore: FirebaseFirestore
    private lateinit var accounts: FirebaseAuthRepository

    @Before fun freshBackend() {
        // Clearing must come first, or initializeApp would collide with the default app an earlier
        // test left behind.
        FirebaseApp.clearInstancesForTest()
        app = FirebaseApp.initializeApp(context)!!
        firestore = FirebaseFirestore.getInstance(app)
        accounts = FirebaseAuthRepository(FirebaseAuth.getInstance(app))
    }

    @Test fun aRefreshedPushTokenIsSavedForTheSignedInUser() = runBlocking {
        val tokens = object : PushTokenSource {
            override suspend fun currentToken() = "device-token-1"
        }
        // The user id is read through a lambda, so register sees whoever is signed in at the
        // moment it is called.
        val registrar = PushTokenRegistrar({ accounts.currentUserId() }, tokens, FirestorePushTokenRepository(firestore))
        // Nobody is signed in yet, so registration reports false.
        assertFalse(registrar.register())

        accounts.signUp("dee@example.com", "password1")
        val uid = accounts.currentUserId()!!
        // The user document gets a household id before registration, so the test can check that
        // saving the token keeps other fields.
        firestore.collection("users").document(uid).set(mapOf("household_id" to "h1")).await()
        assertTrue(registrar.register())
        val user = firestore.collection("users").document(uid).get().await()
        assertEquals("device-token-1", user.getString("fcm_token"))
        // household_id is still present, so the token write merges into the document instead of
        // replacing it.
        assertEquals("h1", user.getString("household_id"))
    }

    @Test fun theRecipientConfirmsDeliveryAndTheSenderSeesIt() = runBlocking {
        accounts.signUp("eve@example.com", "password1")
        val recipient = accounts.currentUserId()!!
        val notification = firestore.collection("emergencyEvents").document("e1")
            .collection("notificationEvents").document("n1")
        // The event starts at SENT and is addressed to the user who just signed up, which makes
        // that user the recipient.
        notification.set(mapOf("channel" to "push", "status" to "SENT", "recipient_id" to recipient)).await()
        val repository = FirestoreNotificationEventRepository(firestore, FirebaseFunctions.getInstance(app))
        val handler = PeldetiaMessagingHandler({ accounts.currentUserId() }, FirestorePushTokenRepository(firestore), repository)

        assertEquals(NotificationDeliveryState.SENT, repository.observeStatus("e1", "n1").first()?.status)
        // Without a notificationEventId the handler has nothing to confirm and returns null.
        assertNull(handler.handleMessageReceived(mapOf("eventId" to "e1")))
        // With both ids, the handler confirms delivery as the signed-in recipient, and the event
        // then reads back as CONFIRMED on the push channel.
        assertTrue(handler.handleMessageReceived(mapOf("eventId" to "e1", "notificationEventId" to "n1"))!!.isSuccess)
        assertEquals(
            listOf(NotificationEventState(NotificationChannel.PUSH, NotificationDeliveryState.CONFIRMED)),
            repository.observeForEvent("e1").first(),
        )

        // Someone else can't confirm it.
        accounts.logOut()
        accounts.signUp("fay@example.com", "password1")
        // A different signed-in user is refused when confirming the same event.
        assertTrue(repository.confirmDelivery("e1", "n1").isFailure)
    }

    @Test fun aCircleMemberSeesTheOwnersEmergencyAndAStrangerDoesNot() = runBlocking {
        // The cast throws unless resolve reports the backend as Available.
        val backend = PeldetiaBackend.resolve(context) as PeldetiaBackend.Available
        val auth = backend.authRepository
        auth.signUp("gus@example.com", "password1")
        val member = auth.currentUserId()!!
        auth.logOut()
        auth.signUp("hal@example.com", "password1")
        val owner = auth.currentUserId()!!
        val circles = backend.safetyCircleRepository
        // The owner creates a household, then the other user joins it through an invite link the
        // owner made.
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Hal"), member, "Gus")
        // Publishes an active MEDICAL emergency for the owner, then its location.
        backend.emergencyEventPublisher.publishActive("e2", owner, "MEDICAL", 1_000L, "Hal Jordan")
        backend.emergencyEventPublisher.publishLocation("e2", 40.4, -3.7)

        auth.logOut()
        auth.logIn("gus@example.com", "password1")
        val view = backend.familyEmergencyViewRepository.getFamilyEmergencyView("e2")
        assertEquals("MEDICAL", view.incidentType)
        // Expected to equal the name given with the invite, not the longer name passed to
        // publishActive.
        assertEquals("Hal", view.ownerName)
        assertEquals(FamilyEmergencyLocation(40.4, -3.7), view.location)
        assertFalse(view.isOver())

        auth.logOut()
        auth.signUp("ivy@example.com", "password1")
        // A user outside the circle gets FamilyEmergencyNotAvailableException instead of the view.
        val refused = runCatching { backend.familyEmergencyViewRepository.getFamilyEmergencyView("e2") }
        assertTrue(refused.exceptionOrNull() is FamilyEmergencyNotAvailableException)
    }
}
