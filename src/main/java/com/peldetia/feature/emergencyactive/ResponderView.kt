/*
 * Holds one responder's display data: a name, a kind, a progress status and an optional last known
 * position with its update time, plus route estimates that default to unknown or empty.
 */
package com.peldetia.feature.emergencyactive

data class ResponderView(
    val name: String,
    val kind: String,
    val status: Status,
    val latitude: Double?,
    val longitude: Double?,
    val updatedAtMillis: Long?,
    /** ETA in seconds; null if unknown. */
    val etaSeconds: Long? = null,
    /** Road distance in metres; null if unknown. */
    val roadMeters: Double? = null,
    /** True when [etaSeconds] accounts for live traffic. */
    val liveTraffic: Boolean = false,
    /** Route polyline. Empty if none. */
    val route: List<MapPoint> = emptyList(),
) {
    enum class Status { Waiting, Responding, Arrived }
}
