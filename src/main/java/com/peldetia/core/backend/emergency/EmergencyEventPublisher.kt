package com.peldetia.core.backend.emergency

/**
 * Publishes an SOS to Firestore.
 *
 * Data model:
 * - `emergencyEvents/{eventId}`: one document per SOS (state)
 * - `emergencyEvents/{eventId}/locationEvents/{auto}`: location trail (may contain several
 *   documents, including the initial location)
 *
 * Field names in snake_case.
 */
interface EmergencyEventPublisher {

    /**
     * Writes / overwrites the emergency document with status = ACTIVE.
     *
     * [ownerName] is the user's full name, used only for display: only the FIRST NAME
     * (see [firstNameOf]) is sent, never the full name. Without a usable name the
     * `owner_name` field is omitted.
     */
    suspend fun publishActive(
        eventId: String,
        userId: String,
        incidentType: String,
        createdAtEpochMillis: Long,
        ownerName: String? = null,
    ): Result<Unit>

    /**
     * Adds a location entry to the trail.
     */
    suspend fun publishLocation(
        eventId: String,
        latitude: Double,
        longitude: Double,
    ): Result<Unit>

    /**
     * Merges the given status and a `resolved_at` server timestamp into the event document.
     */
    suspend fun publishResolved(
        eventId: String,
        status: String,
    ): Result<Unit>
}

/**
 * Derives the first name (first whitespace-separated word, at most 40 characters) from a
 * full name. Returns null if there isn't a usable name (null / empty / blank).
 */
fun firstNameOf(name: String?): String? =
    name
        ?.trim()
        ?.split(Regex("\\s+"))
        ?.firstOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.take(40)
