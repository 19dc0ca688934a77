/*
 * Deletes the signed-in user's Firestore records and then their Firebase Auth account, and reports
 * the outcome as a Result. deleteEverything reads the user profile first, because the Circle ids
 * stored there decide which household cleanup runs. It then removes invites, emergency events and
 * responder links found by uid. An exception thrown before the auth delete ends the run as Failed,
 * and records not yet reached stay in place.
 */
package com.peldetia.core.backend.account

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Permanently deletes an account and the records attributable to it.
 *
 * Order:
 *  1. Capture the identity first.
 *  2. Detach from any Circle, delete owned invites, emergencies and station links.
 *  3. Delete the user document.
 *  4. Delete the Firebase Auth user last, once the records above are gone.
 */
class AccountDeletion(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
) {

    /**
     * NeedsRecentSignIn is returned only after the user document is already deleted, so in that
     * case the Firestore data is gone but the auth account remains.
     */
    sealed interface Result {
        data object Deleted : Result
        data object NotSignedIn : Result
        data object NeedsRecentSignIn : Result
        data class Failed(val cause: Throwable) : Result
    }

    suspend fun deleteEverything(): Result {
        val user = auth.currentUser ?: return Result.NotSignedIn
        val uid = user.uid
        return try {
            val userRef = firestore.collection("users").document(uid)
            val profile = userRef.get().await()

            val joined = profile.getString("joined_household_id")
            // The joined and owned ids are checked separately, so a profile holding both runs both
            // paths.
            if (joined != null) leaveCircle(joined, uid)

            val owned = profile.getString("household_id")
            if (owned != null) deleteOwnedCircle(owned, uid)

            // Invites this user owns.
            deleteInvites(uid)

            deleteEmergencies(uid)
            deleteStationLinks(uid)

            userRef.delete().await()

            // A stale login makes the auth delete fail; the caller must re-authenticate.
            try {
                // On a retry after re-authenticating, the profile no longer exists, so getString
                // returns null and both Circle steps are skipped.
                user.delete().await()
                Result.Deleted
            } catch (e: FirebaseAuthRecentLoginRequiredException) {
                Result.NeedsRecentSignIn
            }
        } catch (e: Exception) {
            // This also catches auth failures other than the recent-login case and any failure
            // from the helpers that was not swallowed by runCatching.
            Result.Failed(e)
        }
    }

    /** Removes the member document and frees its slot. The owner keeps their Circle. */
    private suspend fun leaveCircle(householdId: String, uid: String) {
        val household = firestore.collection("households").document(householdId)
        val member = household.collection("members").document(uid)
        // If reading the member fails, slot is null and the slot document is left alone. Slot 3,
        // for example, maps to the document id "3".
        val slot = runCatching { member.get().await().getLong("slot") }.getOrNull()
        runCatching { member.delete().await() }
        if (slot != null) runCatching { household.collection("slots").document(slot.toString()).delete().await() }
    }

    /** Deletes the Circle with its members and slots, only if this user owns it. */
    private suspend fun deleteOwnedCircle(householdId: String, uid: String) {
        val household = firestore.collection("households").document(householdId)
        // A missing household or one with another owner_id returns without deleting anything.
        if (household.get().await().getString("owner_id") != uid) return
        // Members and slots are deleted one by one before the parent, since deleting a Firestore
        // document does not remove its subcollections.
        for (member in household.collection("members").get().await().documents) member.reference.delete().await()
        for (slot in household.collection("slots").get().await().documents) slot.reference.delete().await()
        household.delete().await()
    }

    private suspend fun deleteInvites(uid: String) {
        for (invite in firestore.collection("circleInvites").whereEqualTo("owner_id", uid).get().await().documents) {
            invite.reference.delete().await()
        }
    }

    private suspend fun deleteEmergencies(uid: String) {
        for (event in firestore.collection("emergencyEvents").whereEqualTo("user_id", uid).get().await().documents) {
            // Each child subcollection is emptied before the event document, for the same
            // subcollection reason.
            for (child in EVENT_CHILDREN) deleteAll(event.reference, child)
            event.reference.delete().await()
        }
    }

    private suspend fun deleteAll(parent: DocumentReference, collection: String) {
        for (doc in parent.collection(collection).get().await().documents) doc.reference.delete().await()
    }

    private suspend fun deleteStationLinks(uid: String) {
        val links = firestore.collection("responderLinks").whereEqualTo("owner_id", uid).get().await().documents
        // toSet deletes a location_token shared by several links only once, and a failed delete is
        // ignored.
        for (stream in links.mapNotNull { it.getString("location_token") }.toSet()) {
            runCatching { firestore.collection("liveLocations").document(stream).delete().await() }
        }
        // Active links are closed and their coordinates removed before the link is deleted.
        for (link in links) {
            if (link.getString("event_status") == "ACTIVE") {
                link.reference.update(
                    mapOf(
                        "event_status" to "CLOSED",
                        "user_lat" to FieldValue.delete(),
                        "user_lng" to FieldValue.delete(),
                    ),
                ).await()
            }
            link.reference.delete().await()
        }
    }

    private companion object {
        /**
         * These are the subcollections emptied under each emergency event before it is deleted.
         */
        val EVENT_CHILDREN = listOf("locationEvents", "notificationEvents", "auditLog")
    }
}
