/*
 * Runs the safety-circle loaders and the accept, leave and remove actions against the backend that
 * PeldetiaBackend.resolve gives for the test context. It then reads the outcome from the Compose
 * state holders those calls were handed. Each test signs accounts up one after another, builds the
 * household through the circle repository, and calls load or an action with the same holders, so
 * each assertion sees whatever the last call wrote. The last test uses no backend and checks the
 * contact-list helpers alone.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.core.data.profile.EmergencyContact
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The circle page's loaders and actions, as SafetyCircleScreen runs them, on the backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: PeldetiaBackend.Available
    /**
     * A getter rather than a stored value, so every access asks the backend that freshBackend set
     * for this test.
     */
    private val circles get() = backend.safetyCircleRepository

    // The page's state holders.
    private val ownerId = mutableStateOf("")
    private val isOwner = mutableStateOf(false)
    private val hasPlus = mutableStateOf(false)
    private val myCheckIn = mutableStateOf<Long?>(null)
    private val members = mutableStateOf(emptyList<FamilyMemberEntity>())
    private val memberCheckIns = mutableStateOf(emptyMap<String, Long?>())
    private val ownMembership = mutableStateOf<FamilyMemberEntity?>(null)
    private val ownerCheckIn = mutableStateOf<Long?>(null)
    private val now = mutableLongStateOf(0L)
    private val isLoading = mutableStateOf(true)

    @Before fun freshBackend() {
        FirebaseApp.clearInstancesForTest()
        backend = PeldetiaBackend.resolve(context) as PeldetiaBackend.Available
    }

    /**
     * Logs out whoever is signed in, then signs up. The !! fails the test unless sign-up leaves
     * the new account signed in, and the returned id is what the circle calls take.
     */
    private suspend fun signUp(email: String): String {
        backend.authRepository.logOut()
        backend.authRepository.signUp(email, "password1")
        return backend.authRepository.currentUserId()!!
    }

    private suspend fun load(householdId: String, userId: String) = loadSafetyCircle(
        circles, householdId, userId, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns,
        ownMembership, ownerCheckIn, now, isLoading,
    )

    @Test fun theOwnersPageLoadsMembersAndACheckInUpdatesTheirStatus() = runBlocking {
        val owner = signUp("olga@example.com")
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        // A merge write adds the peldetia_plus flag without replacing the rest of the household
        // document, and hasPlus is checked against it below.
        FirebaseFirestore.getInstance().collection("households").document(householdId)
            .set(mapOf("peldetia_plus" to true), SetOptions.merge()).await()
        val member = signUp("max@example.com")
        circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Olga"), member, "Max")

        assertTrue(load(householdId, owner))
        assertTrue(isOwner.value && hasPlus.value && !isLoading.value)
        assertEquals(listOf("Max"), members.value.map { it.displayName })
        // Max has no check-in yet, so the map lookup gives null and describeCheckIn reports that.
        assertEquals("Hasn't checked in yet", describeCheckIn(memberCheckIns.value[member], now.longValue))

        circles.checkIn(householdId, member)
        assertTrue(load(householdId, owner))
        // Expected to read just now because the check-in and the reloaded now are only moments
        // apart.
        assertEquals("Checked in just now", describeCheckIn(memberCheckIns.value[member], now.longValue))
        circles.checkIn(householdId, owner)
        load(householdId, owner)
        assertNotNull(myCheckIn.value)
    }

    @Test fun aMemberAcceptsThenLeavesAndTheOwnerRemovesSomeone() = runBlocking {
        val owner = signUp("olga@example.com")
        val householdId = circles.getOrCreateOwnedHousehold(owner)
        val invited = signUp("ivy@example.com")
        // An invitation leaves Ivy's membership PENDING until she accepts, and loading as Ivy
        // shows it through ownMembership.
        circles.inviteMember(householdId, invited, "Friend")
        assertTrue(load(householdId, invited))
        assertEquals("PENDING", ownMembership.value?.status)
        acceptInviteAndRefresh(
            circles, householdId, invited, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns,
            ownMembership, ownerCheckIn, now, isLoading,
        )
        assertEquals("ACTIVE", ownMembership.value?.status)
        assertEquals(householdId, circles.getJoinedHouseholdId(invited))

        // Leaving removes the viewer's own membership.
        leaveCircleAndRefresh(
            circles, householdId, invited, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns,
            ownMembership, ownerCheckIn, now, isLoading,
        )
        assertNull(ownMembership.value)
        assertNull(circles.getJoinedHouseholdId(invited))

        // The owner removes another member.
        val max = signUp("max@example.com")
        circles.joinWithInvite(circles.createInviteLink(householdId, owner, "Olga"), max, "Max")
        // Loading as the owner leaves Max alone in members, since Ivy has left; single() fails the
        // test if the list holds any other count.
        load(householdId, owner)
        removeFromCircleAndRefresh(
            circles, householdId, members.value.single(), owner, ownerId, isOwner, hasPlus, myCheckIn, members,
            memberCheckIns, ownMembership, ownerCheckIn, now, isLoading,
        )
        assertTrue(members.value.isEmpty())
        assertFalse(circles.getJoinedHouseholdId(max) != null)
    }

    @Test fun aSuggestionTickRespectsTheRoomLeft() {
        val selected = androidx.compose.runtime.mutableStateListOf<String>()
        val message = mutableStateOf<String?>(null)
        val ana = PhoneContact("Ana", "+63 9171234567", numberKey("+63 9171234567"))
        // With the third argument at 0 the tick is refused and the full-list message is set. At 1
        // the contact's number key goes into selected, here the digits after the +63 prefix.
        toggle(selected, 0, 0, message, ana)
        assertEquals("Your list is full (5 people).", message.value)
        toggle(selected, 0, 1, message, ana)
        assertEquals(listOf("9171234567"), selected.toList())
        // A local number with a leading 0 and spaces comes out in the +63 form, so both contacts
        // compare equal; a five-digit input gives null.
        assertEquals(EmergencyContact("Ana", phoneNumber = "+63 9171234567"), EmergencyContact("Ana", phoneNumber = normalizePhNumber("0917 123 4567")))
        assertNull(normalizePhNumber("12345"))
    }
}
