/*
 * Asks an OSRM server for a driving route, which knows roads but not traffic. OSRM's usage policy
 * asks for an identifying User-Agent. A reply other than 200 throws, and a reply whose code is not
 * "Ok" gives null.
 */
package com.peldetia.core.places

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OsrmRouteSource(
    private val userAgent: String,
    // The OSRM server; a test points it at a server on this machine.
    private val baseUrl: String = "https://router.project-osrm.org",
) : RouteSource {

    override suspend fun route(from: GeoCoordinates, to: GeoCoordinates): RouteEstimate? = withContext(Dispatchers.IO) {
        // OSRM takes longitude before latitude.
        val url = "$baseUrl/route/v1/driving/${from.longitude},${from.latitude};${to.longitude},${to.latitude}" +
            "?overview=full&geometries=polyline"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 8_000
            setRequestProperty("User-Agent", userAgent)
        }
        val reply = connection.readJson()
        if (reply.optString("code") != "Ok") return@withContext null
        val route = reply.optJSONArray("routes")?.optJSONObject(0) ?: return@withContext null
        val encoded = route.optString("geometry").ifBlank { null }
        RouteEstimate(
            durationSeconds = route.getDouble("duration").toLong(),
            distanceMeters = route.getDouble("distance"),
            path = encoded?.let(::decodePolyline).orEmpty(),
            liveTraffic = false,
            source = "osrm",
            encodedPath = encoded,
        )
    }
}
