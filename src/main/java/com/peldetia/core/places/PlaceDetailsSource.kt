/*
 * Single-method lookup from a place id to its details, which may be absent.
 */
package com.peldetia.core.places

/** Fetches details for one place by id. */
fun interface PlaceDetailsSource {
    suspend fun getDetails(placeId: String): PlaceDetails?
}
