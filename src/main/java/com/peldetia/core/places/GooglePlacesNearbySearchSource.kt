/*
 * Asks the Google Places API (New) for the places of one type within a fixed radius, ranked by
 * distance, and keeps only each place's id and position. The field mask asks for nothing else, so
 * the details of a place are fetched separately. A reply other than 200 throws.
 */
package com.peldetia.core.places

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GooglePlacesNearbySearchSource(
    private val apiKey: String,
    // The Places API root; a test points it at a server on this machine.
    private val baseUrl: String = "https://places.googleapis.com/v1",
) : NearbySearchSource {

    override suspend fun search(center: GeoCoordinates, category: PlacesCategory): List<PlaceCandidate> =
        withContext(Dispatchers.IO) {
            val request = JSONObject()
                .put("includedTypes", JSONArray().put(category.placesType))
                .put("maxResultCount", MAX_RESULTS)
                .put("rankPreference", "DISTANCE")
                .put(
                    "locationRestriction",
                    JSONObject().put(
                        "circle",
                        JSONObject()
                            .put("center", JSONObject().put("latitude", center.latitude).put("longitude", center.longitude))
                            .put("radius", RADIUS_METERS),
                    ),
                )
            val reply = postJson("$baseUrl/places:searchNearby", apiKey, "places.id,places.location", request)
            val places = reply.optJSONArray("places") ?: JSONArray()
            // Places without an id or a position are skipped.
            (0 until places.length()).mapNotNull { index ->
                val place = places.getJSONObject(index)
                val location = place.optJSONObject("location") ?: return@mapNotNull null
                PlaceCandidate(
                    placeId = place.optString("id").ifBlank { return@mapNotNull null },
                    coordinates = GeoCoordinates(location.getDouble("latitude"), location.getDouble("longitude")),
                )
            }
        }

    private companion object {
        const val MAX_RESULTS = 5
        const val RADIUS_METERS = 10_000.0
    }
}

/** POSTs [body] as JSON with the Google API key and field mask headers; throws unless the reply is 200. */
internal fun postJson(url: String, apiKey: String, fieldMask: String, body: JSONObject): JSONObject {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 5_000
        readTimeout = 8_000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("X-Goog-Api-Key", apiKey)
        setRequestProperty("X-Goog-FieldMask", fieldMask)
    }
    return connection.readJson { outputStream.use { it.write(body.toString().toByteArray()) } }
}

/** Sends the request (through [send], if it has a body) and reads the 200 reply as a JSON object. */
internal fun HttpURLConnection.readJson(send: HttpURLConnection.() -> Unit = {}): JSONObject = try {
    send()
    // The status is checked first, because inputStream throws on an error status.
    if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP $responseCode from $url")
    JSONObject(inputStream.bufferedReader().use { it.readText() })
} finally {
    disconnect()
}
