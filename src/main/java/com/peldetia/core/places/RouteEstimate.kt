package com.peldetia.core.places

/**
 * A routed path from a helper toward the person, as returned by a route source.
 *
 * [path] is the route polyline; [durationSeconds] / [distanceMeters] are the
 * route totals.
 */
data class RouteEstimate(
    val durationSeconds: Long,
    val distanceMeters: Double,
    val path: List<GeoCoordinates>,
    val liveTraffic: Boolean,
    /** Which source produced this route. */
    val source: String,
    /** The route's raw encoded polyline, when known; null otherwise. */
    val encodedPath: String? = null
)
