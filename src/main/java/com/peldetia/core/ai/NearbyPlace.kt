package com.peldetia.core.ai

/** One nearby result, shaped for the on-screen card (not the spoken ack). */
data class NearbyPlace(
    val name: String,
    /** Distance in metres. */
    val distanceMeters: Int,
    /** Directions link for the place. */
    val directionsUrl: String,
)
