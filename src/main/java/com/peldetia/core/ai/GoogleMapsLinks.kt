/*
 * Builds plain Google Maps web URLs for directions and nearby searches.
 */
package com.peldetia.core.ai

import java.net.URLEncoder

/**
 * Builds Google Maps Universal Links: `https://www.google.com/maps/...` URLs, so no
 * API key / Maps SDK is needed.
 */
object GoogleMapsLinks {

    /** Directions to [lat],[lng]. */
    fun directions(lat: Double, lng: Double): String =
        "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"

    /** Nearby [kind] search, biased to the user's coordinate when known, else "near me". */
    fun search(kind: NearbyKind, lat: Double?, lng: Double?): String {
        // Both coordinates are needed; with lat 12.5 and lng null the query still falls back to
        // "near me".
        val query = if (lat != null && lng != null) "${kind.searchTerm} near $lat,$lng"
        else "${kind.searchTerm} near me"
        // Spaces become + and the comma becomes %2C, so the whole phrase stays a single query
        // value.
        val encoded = URLEncoder.encode(query, "UTF-8")
        return "https://www.google.com/maps/search/?api=1&query=$encoded"
    }
}
