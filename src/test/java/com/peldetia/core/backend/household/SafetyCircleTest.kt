/*
 * Robolectric tests of Safety Circle households through the Firebase backend: invites and joining,
 * the member limit, invite expiry, and removal of an owner's circle when their account is deleted.
 * Each test resolves a fresh backend; the signUp helper logs out first, so each call switches the
 * current user to the new account. Peldetia+ and expiry are forced by writing Firestore fields
 * directly with merge, leaving the rest of each document as the repository wrote it.
 */
package com.peldetia.core.backend.household

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.account.AccountDeletion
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
class SafetyCircleTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The cast throws unless resolve returns Available.
     */
    private lateinit var backend: PeldetiaBackend.Available
    private val auth get() = backend.authRepository
    private val circles get() = backend.safetyCircleRepository

    @Before fun freshBackend() {
        FirebaseApp.clearInstancesForTest()
        backend = PeldetiaBackend.resolve(context) as PeldetiaBackend.Available
    }

    /** Peldetia+ is set by the billing backend; only a test sets it here. */
    private suspend fun payFor(householdId: String) {
        FirebaseFirestore.getInstance().collection("households").document(householdId)
            .set(mapOf("peldetia_plus" to true), SetOptions.merge()).await()
    }

    /**
     * Returns the new uid; the !! fails the test if sign-up left nobody signed in.
     */
    private suspend fun signUp(email: String): String {
        auth.logOut()
        auth.signUp(email, "password1")
        return auth.currentUserId()!!
    }

    @Test fun anOwnerInvitesAndASecondUserJoinsWithTheLink() = runBlocking {
        val owner = signUp("owner@example.com")
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        // A second call for the same owner returns the same household id.
        assertEquals(householdId, circles.getOrCreateOwnedHousehold(owner))
        assertFalse(circles.hasPeldetiaPlus(householdId))
        payFor(householdId)
        assertTrue(circles.hasPeldetiaPlus(householdId))
        val code = circles.createInviteLink(householdId, owner, "Olga")
        // inviteLinkFor builds the join URL from the code alone.
        assertEquals("https://circle.example/join/$code", SafetyCircleRepository.inviteLinkFor(code))

        val member = signUp("member@example.com")
        // The invite carries the owner name given when it was made.
        assertEquals("Olga", circles.getInvite(code)!!.ownerName)
        assertEquals(JoinResult.Joined(householdId), circles.joinWithInvite(code, member, "Max"))
        assertEquals(householdId, circles.getJoinedHouseholdId(member))
        // The member checks in, so getMemberCheckIns below holds one entry keyed by the member.
        circles.checkIn(householdId, member)
        val seenByMember = circles.getMembers(householdId)

        signUp("third@example.com")
        // After one join, the same code is refused for a third user.
        assertTrue(circles.joinWithInvite(code, auth.currentUserId()!!, "Tom") is JoinResult.Failed)
        auth.logOut()
        auth.logIn("owner@example.com", "password1")
        val seenByOwner = circles.getMembers(householdId)
        // Owner and member see the same list; the owner is not in it, only the member, with status
        // ACTIVE.
        assertEquals(seenByMember, seenByOwner)
        assertEquals(listOf(member to "ACTIVE"), seenByOwner.map { it.userId to it.status })
        assertEquals("Max", seenByOwner.single().displayName)
        assertEquals(setOf(member), circles.getMemberCheckIns(householdId).keys)
        // The owner never checked in, so there is no check-in for them.
        assertNull(circles.getCheckIn(householdId, owner))
    }

    @Test fun invitesAreRefusedWhenExpiredOrTheCircleIsFull() = runBlocking {
        val owner = signUp("full@example.com")
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        // Five joins, each through a new invite, by ids user0 to user4 that have no accounts, fill
        // the circle.
        repeat(5) { circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Ola"), "user$it", "U$it") }
        assertEquals(5, circles.getMembers(householdId).size)
        // The sixth, user5, is refused with the full-circle message.
        val sixth = circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Ola"), "user5", "U5")
        assertEquals(JoinResult.Failed("This Safety Circle is full."), sixth)

        // Leaving frees the slot for the next one.
        circles.removeMember(householdId, "user0")
        // removeMember also clears the removed user's joined household.
        assertNull(circles.getJoinedHouseholdId("user0"))
        val late = circles.createInviteLink(householdId, owner, "Ola")
        // An expires_at one millisecond in the past makes this otherwise new invite expired.
        FirebaseFirestore.getInstance().collection("circleInvites").document(late)
            .set(mapOf("expires_at" to System.currentTimeMillis() - 1), SetOptions.merge()).await()
        assertTrue(circles.joinWithInvite(late, "user5", "U5") is JoinResult.Failed)
        // A fresh invite for the same user then joins into the freed slot.
        assertEquals(JoinResult.Joined(householdId), circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Ola"), "user5", "U5"))
        assertNull(circles.getInvite("not-a-code"))
    }

    @Test fun deletingTheOwnersAccountRemovesTheirCircle() = runBlocking {
        val member = signUp("stays@example.com")
        val owner = signUp("leaves@example.com")
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        // The member joins so deletion has a membership to remove, and the extra unused invite
        // must also be removed.
        circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Lee"), member, "Sam")
        circles.createInviteLink(householdId, owner, "Lee")

        // deleteEverything acts on the signed-in account, the owner, whose sign-up came last, and
        // signs it out.
        assertEquals(AccountDeletion.Result.Deleted, backend.accountDeletion!!.deleteEverything())
        assertNull(auth.currentUserId())
        assertNull(circles.getHousehold(householdId))
        assertTrue(circles.getMembers(householdId).isEmpty())
        val firestore = FirebaseFirestore.getInstance()
        // No invite with owner_id equal to the owner remains, used or unused.
        assertTrue(firestore.collection("circleInvites").whereEqualTo("owner_id", owner).get().await().isEmpty)
        assertFalse(firestore.collection("users").document(owner).get().await().exists())
        // The account itself is gone, so its password no longer logs in.
        assertTrue(auth.logIn("leaves@example.com", "password1") is com.peldetia.core.backend.auth.AuthResult.Failure)
    }
}
