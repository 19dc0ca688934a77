/*
 * Declares backend operations on responder links: creating them, adding other responding agencies
 * and ETAs, closing them, sharing a live position under a location token, and observing them as a
 * flow. Link tokens key the set and close calls, and newToken supplies fresh random ones.
 */
package com.peldetia.core.backend.responder

import java.security.SecureRandom

import kotlinx.coroutines.flow.Flow

interface ResponderLinkRepository {
    /** Creates a responder link. */
    suspend fun create(link: NewResponderLink): Result<Unit>

    /** Stores the other agencies responding for the given responder token. */
    suspend fun setOthersResponding(token: String, others: List<String>): Result<Unit>

    /** Stores an ETA for a responder token. */
    suspend fun setEta(token: String, etaSeconds: Long?, roadMeters: Double?, liveTraffic: Boolean, encodedPolyline: String? = null): Result<Unit>

    /** Closes the given responder tokens with the event's status. */
    suspend fun close(tokens: Collection<String>, eventStatus: String): Result<Unit>

    /**
     * By default this reports success and does nothing, so an implementation needs to override it
     * only if it has a reservation step.
     */
    suspend fun reserveLiveLocation(locationToken: String, ownerId: String): Result<Unit> = Result.success(Unit)

    /** Closes the live location shared under the location token. */
    suspend fun closeLiveLocation(locationToken: String, ownerId: String): Result<Unit>

    /** Publishes a live position under the location token. */
    suspend fun publishLiveLocation(locationToken: String, ownerId: String, latitude: Double, longitude: Double): Result<Unit>

    /** Emits the responder links for an event. */
    fun observe(eventId: String, ownerId: String): Flow<List<ResponderLink>>

    companion object {
        // One SecureRandom is shared by every newToken call.
        private val random = SecureRandom()

        /** Random 128-bit token as lowercase hex. */
        fun newToken(): String {
            val bytes = ByteArray(16).also(random::nextBytes)
            // Each byte becomes two hex digits (byte -1 gives "ff", byte 10 gives "0a"), so the
            // token is always 32 characters.
            return bytes.joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
