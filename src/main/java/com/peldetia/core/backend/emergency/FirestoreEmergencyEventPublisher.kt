/*
 * Turns each publish call into a Firestore write under emergencyEvents/{eventId}, wrapping the
 * returned Task in await inside runCatching so that any Firebase failure comes back as
 * Result.failure instead of being thrown. The event document is created by publishActive and later
 * updated by publishResolved, while publishLocation only appends entries to its locationEvents
 * subcollection.
 */
package com.peldetia.core.backend.emergency

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class FirestoreEmergencyEventPublisher(
    private val firestore: FirebaseFirestore,
) : EmergencyEventPublisher {

    private fun eventDoc(eventId: String): DocumentReference =
        firestore.collection("emergencyEvents").document(eventId)

    override suspend fun publishActive(
        eventId: String,
        userId: String,
        incidentType: String,
        createdAtEpochMillis: Long,
        ownerName: String?,
    ): Result<Unit> = runCatching {
        // `owner_name` carries only the first name (via firstNameOf), never the full name.
        // Without a usable name the field is omitted (`listOfNotNull`).
        val fields = mapOf(
            "user_id" to userId,
            "incident_type" to incidentType,
            "status" to ACTIVE_STATUS,
            "created_at" to FieldValue.serverTimestamp(),
            // Device-side creation time, alongside the server timestamp
            "created_at_device" to createdAtEpochMillis,
        ) + listOfNotNull(firstNameOf(ownerName)?.let { "owner_name" to it })

        // A set without merge replaces the whole document, so calling this again after
        // publishResolved drops status RESOLVED-style values and resolved_at.
        eventDoc(eventId).set(fields).await()
        // Explicit Unit so runCatching yields Result<Unit> instead of the await result.
        Unit
    }

    override suspend fun publishLocation(
        eventId: String,
        latitude: Double,
        longitude: Double,
    ): Result<Unit> = runCatching {
        // Adds a new trail entry without touching the parent document.
        eventDoc(eventId)
            .collection("locationEvents")
            .add(
                mapOf(
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "created_at" to FieldValue.serverTimestamp(),
                ),
            )
            .await()
        Unit
    }

    override suspend fun publishResolved(
        eventId: String,
        status: String,
    ): Result<Unit> = runCatching {
        // Merge keeps user_id, created_at and owner_name, updating only status and resolved_at; it
        // also creates the document if publishActive never ran.
        eventDoc(eventId).set(
            mapOf(
                "status" to status,
                "resolved_at" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge(),
        ).await()
        Unit
    }

    private companion object {
        const val ACTIVE_STATUS = "ACTIVE"
    }
}
