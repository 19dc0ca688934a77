/*
 * Fetches one place's phone number, name and address from the Google Places API (New). The
 * international number is preferred, so the stations' numbers carry their country code. A reply
 * other than 200 throws.
 */
package com.peldetia.core.places

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GooglePlacesDetailsSource(
    private val apiKey: String,
    // The Places API root; a test points it at a server on this machine.
    private val baseUrl: String = "https://places.googleapis.com/v1",
) : PlaceDetailsSource {

    override suspend fun getDetails(placeId: String): PlaceDetails? = withContext(Dispatchers.IO) {
        val connection = (URL("$baseUrl/places/${URLEncoder.encode(placeId, "UTF-8")}").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 8_000
            setRequestProperty("X-Goog-Api-Key", apiKey)
            setRequestProperty("X-Goog-FieldMask", "internationalPhoneNumber,nationalPhoneNumber,displayName,formattedAddress")
        }
        val place = connection.readJson()
        // Absent fields come back as null rather than as empty strings.
        PlaceDetails(
            phoneNumber = place.optString("internationalPhoneNumber").ifBlank { place.optString("nationalPhoneNumber") }.ifBlank { null },
            name = place.optJSONObject("displayName")?.optString("text")?.ifBlank { null },
            address = place.optString("formattedAddress").ifBlank { null },
        )
    }
}
