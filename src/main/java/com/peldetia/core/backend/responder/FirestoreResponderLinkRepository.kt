/*
 * Stores and watches Firestore documents that link one owner's event to dispatched stations, plus
 * a separate per-token live-location document the owner updates. create writes the full link
 * document once, then setEta and setOthersResponding merge single groups of fields into it, and
 * close writes a final event status to many links in one batch. The live-location document moves
 * through reserve (inactive, coordinates untouched), publish (active with coordinates) and close
 * (inactive, coordinates deleted). Each of these is a merge, so other fields survive. Every
 * suspend write awaits its Firestore task inside runCatching, so a failed write returns
 * Result.failure instead of throwing, while observe streams the matching links as a Flow.
 */
package com.peldetia.core.backend.responder

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Firestore-backed [ResponderLinkRepository] writing to the top-level
 * `responderLinks/{token}` collection.
 *
 * Doc fields: `event_id`, `owner_id`, optional `owner_first_name`, `station_name`,
 * `station_kind`, `incident_type`, `status`, `event_status`,
 * `others_responding`(string[]), `created_at`(Long), optional `location_token`,
 * `user_lat`/`user_lng`/`user_at`, `eta_seconds`, `eta_road_m`, `eta_live_traffic`,
 * `eta_polyline`, `eta_at`, `responder_lat`/`responder_lng`/`responder_at`.
 */
class FirestoreResponderLinkRepository(
    private val firestore: FirebaseFirestore,
) : ResponderLinkRepository {

    private fun doc(token: String) = firestore.collection(COLLECTION).document(token)

    /**
     * Uses set without merge, so creating with a token that already exists replaces that whole
     * document, including any responder fields already on it.
     */
    override suspend fun create(link: NewResponderLink): Result<Unit> = runCatching {
        val data = mutableMapOf<String, Any?>(
            "event_id" to link.eventId,
            "owner_id" to link.ownerId,
            "station_name" to link.stationName,
            "station_kind" to link.stationKind,
            "incident_type" to link.incidentType,
            "status" to STATUS_SENT,
            "event_status" to EVENT_ACTIVE,
            "others_responding" to emptyList<String>(),
            "created_at" to System.currentTimeMillis(),
        )
        // Optional fields are added only when non-null, so a link without them has no such key at
        // all rather than a stored null.
        link.ownerFirstName?.let { data["owner_first_name"] = it }
        link.locationToken?.let { data["location_token"] = it }
        // The user position is written only when both coordinates are present, so a latitude with
        // a null longitude leaves out all three user fields. user_at comes from a second clock
        // read and can be slightly later than created_at.
        if (link.latitude != null && link.longitude != null) {
            data["user_lat"] = link.latitude
            data["user_lng"] = link.longitude
            data["user_at"] = System.currentTimeMillis()
        }
        doc(link.token).set(data).await()
    }

    override suspend fun publishLiveLocation(
        locationToken: String,
        ownerId: String,
        latitude: Double,
        longitude: Double,
    ): Result<Unit> = runCatching {
        firestore.collection(LIVE_LOCATIONS).document(locationToken)
            .set(
                mapOf(
                    "owner_id" to ownerId,
                    "active" to true,
                    "lat" to latitude,
                    "lng" to longitude,
                    "at" to System.currentTimeMillis(),
                ),
                SetOptions.merge(),
            )
            .await()
    }

    /**
     * Only owner_id and active are merged, so coordinates from an earlier publish stay on the
     * document while active reads false.
     */
    override suspend fun reserveLiveLocation(
        locationToken: String,
        ownerId: String,
    ): Result<Unit> = runCatching {
        firestore.collection(LIVE_LOCATIONS).document(locationToken)
            .set(
                mapOf(
                    "owner_id" to ownerId,
                    "active" to false,
                ),
                SetOptions.merge(),
            )
            .await()
    }

    override suspend fun closeLiveLocation(
        locationToken: String,
        ownerId: String,
    ): Result<Unit> = runCatching {
        // FieldValue.delete inside a merge removes lat and lng, and at records the close time
        // rather than the time of the last fix.
        firestore.collection(LIVE_LOCATIONS).document(locationToken)
            .set(
                mapOf(
                    "owner_id" to ownerId,
                    "active" to false,
                    "lat" to FieldValue.delete(),
                    "lng" to FieldValue.delete(),
                    "at" to System.currentTimeMillis(),
                ),
                SetOptions.merge(),
            )
            .await()
    }

    override suspend fun setOthersResponding(
        token: String,
        others: List<String>,
    ): Result<Unit> = runCatching {
        // The list is written whole and replaces the previous array rather than adding to it, so
        // passing an empty list clears it.
        doc(token).set(
            mapOf("others_responding" to others),
            SetOptions.merge(),
        ).await()
    }

    override suspend fun setEta(
        token: String,
        etaSeconds: Long?,
        roadMeters: Double?,
        liveTraffic: Boolean,
        encodedPolyline: String?,
    ): Result<Unit> = runCatching {
        // Null arguments are merged as explicit null values rather than removed, and eta_at is
        // refreshed on every call.
        doc(token).set(
            mapOf(
                "eta_seconds" to etaSeconds,
                "eta_road_m" to roadMeters,
                "eta_live_traffic" to liveTraffic,
                "eta_polyline" to encodedPolyline,
                "eta_at" to System.currentTimeMillis(),
            ),
            SetOptions.merge(),
        ).await()
    }

    override suspend fun close(tokens: Collection<String>, eventStatus: String): Result<Unit> =
        runCatching {
            // With no tokens nothing is committed, and the result is still success.
            if (tokens.isEmpty()) return@runCatching
            val batch = firestore.batch()
            // Setting the final event status also deletes the live-location and
            // ETA fields from every link.
            val payload = buildMap<String, Any?> {
                put("event_status", eventStatus)
                CLEARED_ON_CLOSE.forEach { put(it, FieldValue.delete()) }
            }
            // Every link gets the same payload map, and the batch commits them together, so either
            // all links take the status or none does.
            tokens.forEach { token ->
                batch.set(doc(token), payload, SetOptions.merge())
            }
            batch.commit().await()
        }

    override fun observe(eventId: String, ownerId: String): Flow<List<ResponderLink>> =
        callbackFlow {
            val registration = firestore.collection(COLLECTION)
                .whereEqualTo("owner_id", ownerId)
                .whereEqualTo("event_id", eventId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null || snapshot == null) return@addSnapshotListener
                    // Listener errors and null snapshots are dropped without closing the flow, so
                    // collectors keep the last list they got. Each emission is the full current
                    // set of matching links, not a list of changes. A document with no status
                    // reads as SENT, and missing station fields read as empty strings.
                    trySend(
                        snapshot.documents.map { snap ->
                            ResponderLink(
                                token = snap.id,
                                locationToken = snap.getString("location_token"),
                                stationName = snap.getString("station_name").orEmpty(),
                                stationKind = snap.getString("station_kind").orEmpty(),
                                status = snap.getString("status") ?: STATUS_SENT,
                                responderLatitude = snap.getDouble("responder_lat"),
                                responderLongitude = snap.getDouble("responder_lng"),
                                responderAtMillis = snap.getLong("responder_at"),
                            )
                        },
                    )
                }
            // Removes the Firestore listener when the collector cancels. Without this, the
            // listener would keep running after collection stops.
            awaitClose { registration.remove() }
        }

    /**
     * On create, status starts as STATUS_SENT and event_status as EVENT_ACTIVE. observe falls back
     * to STATUS_SENT when the field is absent.
     */
    companion object {
        const val COLLECTION = "responderLinks"
        const val LIVE_LOCATIONS = "liveLocations"
        const val EVENT_ACTIVE = "ACTIVE"
        const val STATUS_SENT = "SENT"
        const val STATUS_RESPONDING = "RESPONDING"
        const val STATUS_ARRIVED = "ARRIVED"

        /** Live-location / ETA fields deleted from every link on [close]. */
        val CLEARED_ON_CLOSE = listOf(
            "user_lat", "user_lng", "user_at",
            "eta_seconds", "eta_road_m", "eta_live_traffic", "eta_polyline", "eta_at",
        )
    }
}
