/*
 * SafetyCircleRepository on Firestore. A household is households/{id} (owner_id, the owner's
 * check-in, peldetia_plus as the backend's billing sets it); each member is members/{uid} and holds
 * one of MAX_MEMBERS numbered slots/{n}, claimed in the same transaction, so a circle never grows
 * past the cap. users/{uid} keeps household_id (owned) and joined_household_id. Invites are
 * circleInvites/{code}, good for one join within INVITE_LIFETIME_MILLIS. Finding an account by
 * e-mail goes through the findUserByEmail callable, as only the server may read the accounts.
 */
package com.peldetia.core.backend.household

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.core.data.entity.HouseholdEntity
import kotlinx.coroutines.tasks.await

/**
 * Every call talks to Firestore or Cloud Functions directly and keeps no local copy; failures
 * surface as exceptions from await unless a method turns them into a JoinResult or InviteResult.
 */
class FirestoreSafetyCircleRepository(
    private val firestore: FirebaseFirestore,
    private val functions: FirebaseFunctions,
) : SafetyCircleRepository {

    /**
     * These helpers only build references; nothing is read until get or a transaction runs.
     */
    private fun household(householdId: String) = firestore.collection(HOUSEHOLDS).document(householdId)
    private fun members(householdId: String) = household(householdId).collection("members")
    private fun slots(householdId: String) = household(householdId).collection("slots")
    private fun user(userId: String) = firestore.collection("users").document(userId)

    override suspend fun getMembers(householdId: String): List<FamilyMemberEntity> =
        members(householdId).get().await().documents.map { it.toMember(householdId) }

    /**
     * The owner id falls back to an empty string when the field is missing, so any existing
     * household document yields a HouseholdEntity.
     */
    override suspend fun getHousehold(householdId: String): HouseholdEntity? {
        val doc = household(householdId).get().await()
        if (!doc.exists()) return null
        return HouseholdEntity(id = doc.id, ownerId = doc.getString("owner_id").orEmpty())
    }

    override suspend fun getMember(householdId: String, memberUserId: String): FamilyMemberEntity? =
        members(householdId).document(memberUserId).get().await().takeIf { it.exists() }?.toMember(householdId)

    /**
     * Reads the household_id that createHousehold writes on users/{ownerId}; null when the record
     * or the field is absent.
     */
    override suspend fun getOwnedHouseholdId(ownerId: String): String? =
        user(ownerId).get().await().getString(HOUSEHOLD_ID_FIELD)

    override suspend fun getOrCreateOwnedHousehold(ownerId: String): String =
        getOwnedHouseholdId(ownerId) ?: createHousehold(ownerId)

    override suspend fun createHousehold(ownerId: String): String {
        // document() with no id lets Firestore pick a new random id; the batch writes the
        // household and the owner's pointer together, so neither exists without the other.
        val ref = firestore.collection(HOUSEHOLDS).document()
        firestore.batch()
            .set(ref, mapOf("owner_id" to ownerId, "created_at" to FieldValue.serverTimestamp()))
            .set(user(ownerId), mapOf(HOUSEHOLD_ID_FIELD to ref.id), SetOptions.merge())
            .commit()
            .await()
        return ref.id
    }

    override suspend fun inviteMember(householdId: String, memberUserId: String, relationship: String) {
        // An e-mail invite adds the member as PENDING, and because the status is not ACTIVE their
        // joined_household_id stays untouched until acceptInvite.
        addMember(householdId, memberUserId, mapOf("relationship" to relationship, "status" to PENDING))
    }

    override suspend fun createInviteLink(householdId: String, ownerId: String, ownerName: String): String {
        // The code is the invite's document id, so getInvite and addMember find the invite from
        // the code alone; created_at and expires_at come from this phone's clock, not server time.
        val code = ResponderLinkRepository.newToken()
        val now = System.currentTimeMillis()
        firestore.collection(INVITES).document(code).set(
            mapOf(
                "household_id" to householdId,
                "owner_id" to ownerId,
                "owner_name" to ownerName,
                "created_at" to now,
                "expires_at" to now + INVITE_LIFETIME_MILLIS,
                "used" to false,
            ),
        ).await()
        return code
    }

    override suspend fun getInvite(code: String): CircleInvite? {
        // A malformed code is never looked up.
        if (!INVITE_CODE.matches(code)) return null
        val doc = firestore.collection(INVITES).document(code).get().await()
        if (!doc.exists()) return null
        // A missing expires_at reads as 0, so such an invite counts as expired; expiry is judged
        // against this phone's clock.
        return CircleInvite(
            code = code,
            householdId = doc.getString("household_id").orEmpty(),
            ownerId = doc.getString("owner_id").orEmpty(),
            ownerName = doc.getString("owner_name"),
            used = doc.getBoolean("used") == true,
            expired = System.currentTimeMillis() >= (doc.getLong("expires_at") ?: 0L),
        )
    }

    /**
     * Only the lookup is wrapped for the connection message; a code that fails the format check
     * and a code with no document both give the "doesn't work" message.
     */
    override suspend fun joinWithInvite(code: String, userId: String, displayName: String): JoinResult {
        val invite = runCatching { getInvite(code) }
            .getOrElse { return JoinResult.Failed("Couldn't reach Peldetia. Check your connection and try again.") }
        // The checks run in this order, so one's own circle is reported before used or expired,
        // and used before expired.
        return when {
            invite == null -> JoinResult.Failed("This invite link doesn't work. Ask for a new one.")
            invite.ownerId == userId -> JoinResult.Failed("This is your own Safety Circle.")
            invite.used -> JoinResult.Failed("This invite has already been used. Ask for a new one.")
            invite.expired -> JoinResult.Failed("This invite has expired. Ask for a new one.")
            else -> try {
                addMember(
                    invite.householdId,
                    userId,
                    mapOf("display_name" to displayName, "status" to ACTIVE),
                    inviteCode = code,
                )
                JoinResult.Joined(invite.householdId)
            } catch (e: CircleFullException) {
                JoinResult.Failed("This Safety Circle is full.")
            } catch (e: Exception) {
                JoinResult.Failed("Couldn't join right now. Check your connection and try again.")
            }
        }
    }

    override suspend fun getJoinedHouseholdId(userId: String): String? =
        user(userId).get().await().getString(JOINED_HOUSEHOLD_ID_FIELD)

    /**
     * Only a stored true counts; a missing field or a missing household reads as false.
     */
    override suspend fun hasPeldetiaPlus(householdId: String): Boolean =
        household(householdId).get().await().getBoolean("peldetia_plus") == true

    override suspend fun removeMember(householdId: String, memberUserId: String) {
        val member = members(householdId).document(memberUserId)
        // Both reads come before any write, as Firestore transactions require; deleting the slot
        // document frees that number for the next addMember.
        firestore.runTransaction { tx ->
            val slot = tx.get(member).getLong("slot")
            val joined = tx.get(user(memberUserId)).getString(JOINED_HOUSEHOLD_ID_FIELD)
            tx.delete(member)
            if (slot != null) tx.delete(slots(householdId).document(slot.toString()))
            // The member's own record forgets this circle only if it still points here.
            if (joined == householdId) {
                tx.set(user(memberUserId), mapOf(JOINED_HOUSEHOLD_ID_FIELD to FieldValue.delete()), SetOptions.merge())
            }
        }.await()
    }

    override suspend fun inviteMemberByEmail(householdId: String, email: String, relationship: String): InviteResult {
        val memberUserId = runCatching {
            // The reply is read as a map holding uid; any other shape yields null, which gives the
            // same "no account" message as NOT_FOUND.
            val found = functions.getHttpsCallable("findUserByEmail").call(mapOf("email" to email)).await()
            (found.data as? Map<*, *>)?.get("uid") as? String
        }.getOrElse { e ->
            return if (e is FirebaseFunctionsException && e.code == FirebaseFunctionsException.Code.NOT_FOUND) {
                InviteResult.Failed("No Peldetia account uses that email.")
            } else {
                InviteResult.Failed("Couldn't reach Peldetia. Check your connection and try again.")
            }
        } ?: return InviteResult.Failed("No Peldetia account uses that email.")
        // Only a full circle is turned into a message here; any other Firestore failure from
        // inviteMember reaches the caller.
        return try {
            inviteMember(householdId, memberUserId, relationship)
            InviteResult.Invited(memberUserId)
        } catch (e: CircleFullException) {
            InviteResult.Failed("This Safety Circle is full.")
        }
    }

    override suspend fun checkIn(householdId: String, userId: String) {
        val now = System.currentTimeMillis()
        val home = household(householdId)
        // The owner's check-in sits on the household, a member's on their member record.
        if (home.get().await().getString("owner_id") == userId) {
            home.set(mapOf(OWNER_CHECK_IN_FIELD to now), SetOptions.merge()).await()
        } else {
            // update fails when the member document does not exist, so a member check-in is
            // recorded only for someone already in the circle.
            members(householdId).document(userId).update(mapOf(MEMBER_CHECK_IN_FIELD to now)).await()
        }
    }

    /**
     * Mirrors checkIn: the owner's time comes from the household document, anyone else's from
     * their member record; null when never checked in.
     */
    override suspend fun getCheckIn(householdId: String, userId: String): Long? {
        val home = household(householdId).get().await()
        return if (home.getString("owner_id") == userId) {
            home.getLong(OWNER_CHECK_IN_FIELD)
        } else {
            members(householdId).document(userId).get().await().getLong(MEMBER_CHECK_IN_FIELD)
        }
    }

    /**
     * Only members with a check-in time appear, keyed by user id; the owner's check-in lives on
     * the household and is never in this map.
     */
    override suspend fun getMemberCheckIns(householdId: String): Map<String, Long> =
        members(householdId).get().await().documents
            .mapNotNull { doc -> doc.getLong(MEMBER_CHECK_IN_FIELD)?.let { doc.id to it } }
            .toMap()

    override suspend fun acceptInvite(householdId: String, memberUserId: String) {
        // update fails if the member document is gone, and then the batch writes nothing, so the
        // user's record is never pointed at a circle they are not in.
        firestore.batch()
            .update(members(householdId).document(memberUserId), mapOf("status" to ACTIVE))
            .set(user(memberUserId), mapOf(JOINED_HOUSEHOLD_ID_FIELD to householdId), SetOptions.merge())
            .commit()
            .await()
    }

    /**
     * Adds (or updates) the member and, for a new one, claims the lowest free slot, all in one
     * transaction. An ACTIVE member's own record points at the circle; a join spends the invite.
     */
    private suspend fun addMember(
        householdId: String,
        memberUserId: String,
        fields: Map<String, Any?>,
        inviteCode: String? = null,
    ) {
        val member = members(householdId).document(memberUserId)
        // All reads (invite, member, each slot) come before any write, as Firestore requires
        // inside a transaction, and Firestore may run this block more than once if those documents
        // change underneath it.
        firestore.runTransaction { tx ->
            val invite = inviteCode?.let { tx.get(firestore.collection(INVITES).document(it)) }
            if (invite?.getBoolean("used") == true) throw IllegalStateException("Invite already used.")
            val data = fields + mapOf("user_id" to memberUserId)
            val exists = tx.get(member).exists()
            // Slots are probed from 1 upward and the first empty one is taken: with slots 1 and 2
            // held and 3 free, the member gets slot 3; when all MAX_MEMBERS are held,
            // CircleFullException ends the transaction before anything is written.
            val freeSlot = if (exists) null else {
                (1..MAX_MEMBERS).firstOrNull { !tx.get(slots(householdId).document(it.toString())).exists() }
                    ?: throw CircleFullException()
            }
            if (invite != null) {
                tx.update(invite.reference, mapOf("used" to true, "used_by" to memberUserId))
            }
            // A member who already exists keeps their slot and joined_at and only has the new
            // fields merged in.
            if (exists) {
                tx.set(member, data, SetOptions.merge())
            } else {
                // freeSlot is non-null here because it is null only when the member already
                // exists.
                val slot = freeSlot!!
                tx.set(slots(householdId).document(slot.toString()), mapOf("user_id" to memberUserId))
                tx.set(member, data + mapOf("slot" to slot, "joined_at" to System.currentTimeMillis()))
            }
            // Only an ACTIVE add points the member's own record at the circle; PENDING invites
            // wait for acceptInvite.
            if (fields["status"] == ACTIVE) {
                tx.set(user(memberUserId), mapOf(JOINED_HOUSEHOLD_ID_FIELD to householdId), SetOptions.merge())
            }
        }.await()
    }

    /**
     * A member document with no status reads as PENDING; the user id is the document id.
     */
    private fun DocumentSnapshot.toMember(householdId: String) = FamilyMemberEntity(
        householdId = householdId,
        userId = id,
        displayName = getString("display_name"),
        relationship = getString("relationship"),
        status = getString("status") ?: PENDING,
    )

    /**
     * Thrown inside addMember's transaction so that callers can tell a full circle from other
     * failures.
     */
    private class CircleFullException : Exception("Safety Circle full")

    private companion object {
        const val HOUSEHOLDS = "households"
        const val JOINED_HOUSEHOLD_ID_FIELD = "joined_household_id"
        const val ACTIVE = "ACTIVE"
        const val PENDING = "PENDING"
    }
}
