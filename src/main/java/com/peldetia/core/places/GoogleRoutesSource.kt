/*
 * Asks the Google Routes API for a traffic-aware driving route. Without a key it asks nothing and
 * gives null, so a fallback source takes over; a reply other than 200 throws, and a reply with no
 * route gives null.
 */
package com.peldetia.core.places

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GoogleRoutesSource(
    private val apiKey: String,
    // The Routes API root; a test points it at a server on this machine.
    private val baseUrl: String = "https://routes.googleapis.com",
) : RouteSource {

    override suspend fun route(from: GeoCoordinates, to: GeoCoordinates): RouteEstimate? {
        if (apiKey.isBlank()) return null
        return withContext(Dispatchers.IO) {
            val request = JSONObject()
                .put("origin", waypoint(from))
                .put("destination", waypoint(to))
                .put("travelMode", "DRIVE")
                .put("routingPreference", "TRAFFIC_AWARE")
            val reply = postJson(
                "$baseUrl/directions/v2:computeRoutes",
                apiKey,
                "routes.duration,routes.distanceMeters,routes.polyline.encodedPolyline",
                request,
            )
            val route = reply.optJSONArray("routes")?.optJSONObject(0) ?: return@withContext null
            val encoded = route.optJSONObject("polyline")?.optString("encodedPolyline")?.ifBlank { null }
            RouteEstimate(
                // Durations come as seconds with an "s" suffix, e.g. "754s".
                durationSeconds = route.getString("duration").removeSuffix("s").toDouble().toLong(),
                distanceMeters = route.optDouble("distanceMeters", 0.0),
                path = encoded?.let(::decodePolyline).orEmpty(),
                liveTraffic = true,
                source = "google",
                encodedPath = encoded,
            )
        }
    }

    private fun waypoint(point: GeoCoordinates) = JSONObject().put(
        "location",
        JSONObject().put("latLng", JSONObject().put("latitude", point.latitude).put("longitude", point.longitude)),
    )
}
