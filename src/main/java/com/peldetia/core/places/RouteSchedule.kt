/*
 * A stateless check in which callers keep the LastRoute and pass the current time, so the answer
 * depends only on the arguments.
 */
package com.peldetia.core.places

/**
 * Decides when another route may be computed, purely on position and time.
 *
 * Within [minGapMillis] of the last route nothing is due; a route older than
 * [maxAgeMillis] is always due; in between, a route is due only when the
 * responder or the person has moved at least [moveMeters].
 */
object RouteSchedule {

    const val maxAgeMillis = 30_000L
    const val minGapMillis = 10_000L

    /** Where the responder and the person were when the last route was computed, and when. */
    data class LastRoute(
        val responder: GeoCoordinates,
        val person: GeoCoordinates,
        val atMillis: Long,
    )

    fun isDue(
        last: LastRoute?,
        responder: GeoCoordinates,
        person: GeoCoordinates,
        nowMillis: Long,
    ): Boolean {
        /**
         * With no previous route, one is always due.
         */
        if (last == null) return true
        val age = nowMillis - last.atMillis
        /**
         * The minimum gap overrides movement, so at 8 s even a 500 m move returns false.
         */
        if (age < minGapMillis) return false
        /**
         * At 20 s with the responder 60 m and the person 10 m from their last spots, a route is
         * due, and at 35 s it is due regardless.
         */
        return age >= maxAgeMillis ||
            EmergencyServiceFlowCoordinator.distanceMeters(last.responder, responder) >= moveMeters ||
            EmergencyServiceFlowCoordinator.distanceMeters(last.person, person) >= moveMeters
    }

    /** Either entity moving this far makes a new route due. */
    const val moveMeters = 50.0
}
