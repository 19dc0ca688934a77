/*
 * Single-method search for places of one category around a point; an empty list means none were
 * found.
 */
package com.peldetia.core.places

/** Finds places of [category] near [center], nearest first. */
fun interface NearbySearchSource {
    suspend fun search(center: GeoCoordinates, category: PlacesCategory): List<PlaceCandidate>
}
