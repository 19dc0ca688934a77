package com.peldetia.core.places

/** A nearby place of interest: its id plus position. */
data class PlaceCandidate(
    val placeId: String,
    val coordinates: GeoCoordinates,
)
