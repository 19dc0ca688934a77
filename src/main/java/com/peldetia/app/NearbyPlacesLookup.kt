/*
 * Turns a police, hospital or fire category into a card of up to three nearest places, always
 * returning a card. lookUp checks location permission, gets a fix, then calls search over wider
 * and wider boxes until three places turn up. search queries Nominatim on the IO dispatcher,
 * parses each hit, measures it with metersBetween, then sorts and deduplicates. A missing
 * permission, a missing fix or the overall timeout gives a card with no places and a search link
 * without coordinates.
 */
package com.peldetia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.peldetia.core.ai.GoogleMapsLinks
import com.peldetia.core.ai.NearbyKind
import com.peldetia.core.ai.NearbyPlace
import com.peldetia.core.ai.NearbyPlacesCard
import com.peldetia.core.location.FusedLocationSource
import com.google.android.gms.location.LocationServices
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * The device-side nearby-places finder.
 *
 * It turns a category ([NearbyKind]) into real places: it asks OpenStreetMap's
 * Nominatim for POIs of the matching amenity near the user's fused-location fix,
 * takes the closest three, and measures their distance here.
 *
 * Every failure mode converges on the same answer: a card with no places and a
 * general search link. Offline, denied location, an empty area, a slow radio —
 * all of it folds into the lookup fallback.
 */
class NearbyPlacesLookup(private val context: Context) {

    /**
     * Built once per instance and reused for every lookup.
     */
    private val location = FusedLocationSource(LocationServices.getFusedLocationProviderClient(context))

    /** Unconditional: always returns a card, possibly the empty search card. */
    suspend fun lookUp(kind: NearbyKind): NearbyPlacesCard =
        withTimeoutOrNull(TOTAL_TIMEOUT_MILLIS) {
            if (!hasLocationPermission()) return@withTimeoutOrNull null
            // The last known fix is tried first, and a fresh fix only when it is null; an
            // exception here becomes null, which leads to the fallback card.
            val fix = runCatching { location.getLastKnownLocation() ?: location.getCurrentLocation(true) }.getOrNull()
                ?: return@withTimeoutOrNull null

            // Widen the search rather than inventing distances: three hospitals
            // 4 km away is a better answer than "we found nothing nearby".
            var places = emptyList<NearbyPlace>()
            for (halfWidth in SEARCH_HALF_WIDTHS_DEGREES) {
                // A thrown error keeps the list from the previous box, while a normal result is
                // merged with it, nearest first.
                places = runCatching { search(kind, fix.latitude, fix.longitude, halfWidth) }
                    .map { found ->
                        (places + found).sortedBy { it.distanceMeters }.distinctBy { it.name }.take(MAX_PLACES)
                    }
                    .getOrDefault(places)
                // If no box yields three places, the result from the widest box is kept, even if
                // it is short.
                if (places.size >= MAX_PLACES) break
            }
            // Once a fix exists, the search link carries its coordinates, even when places is
            // empty.
            NearbyPlacesCard(
                kind = kind,
                places = places,
                searchUrl = GoogleMapsLinks.search(kind, fix.latitude, fix.longitude),
            )
        } ?: NearbyPlacesCard(kind = kind, places = emptyList(), searchUrl = GoogleMapsLinks.search(kind, null, null))

    /**
     * Either fine or coarse permission is enough to go on.
     */
    private fun hasLocationPermission(): Boolean =
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** May throw on connection failure; [lookUp] then keeps the results it already had. */
    private suspend fun search(
        kind: NearbyKind,
        latitude: Double,
        longitude: Double,
        halfWidth: Double,
    ): List<NearbyPlace> = withContext(Dispatchers.IO) {
        // The when has no else branch, so a new NearbyKind value needs a branch here.
        val amenity = when (kind) {
            NearbyKind.POLICE -> "police"
            NearbyKind.HOSPITAL -> "hospital"
            NearbyKind.FIRE -> "fire_station"
        }
        // Nominatim viewboxes are left,top,right,bottom.
        val viewbox = "${longitude - halfWidth},${latitude + halfWidth}," +
            "${longitude + halfWidth},${latitude - halfWidth}"
        // bounded=1 keeps hits inside the box, and up to 40 are fetched so the local distance sort
        // has candidates to choose from. For example, latitude 10, longitude 20 and half-width
        // 0.02 give the viewbox 19.98,10.02,20.02,9.98.
        val url = "$NOMINATIM_URL?amenity=$amenity&format=jsonv2&bounded=1" +
            "&limit=40&viewbox=$viewbox"

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // One try can take up to 11 s, so the 12 s cap in lookUp may cut the loop off; the
            // fallback card then replaces any places already found.
            connectTimeout = 5_000
            readTimeout = 6_000
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext emptyList()
            val body = connection.inputStream.bufferedReader().use { it.readText() }

            val array = JSONArray(body)
            // The sort runs before distinctBy, so the nearest place of each name survives, and
            // then at most three are taken.
            buildList {
                for (index in 0 until array.length()) {
                    val place = array.getJSONObject(index)
                    // Entries whose lat or lon won't parse are skipped.
                    val placeLat = place.optString("lat").toDoubleOrNull() ?: continue
                    val placeLon = place.optString("lon").toDoubleOrNull() ?: continue
                    // Unnamed places all share this fallback name, so distinctBy later keeps only
                    // the closest of them.
                    val name = place.optString("name").ifBlank {
                        kind.searchTerm.replaceFirstChar { it.uppercase() }
                    }
                    add(
                        NearbyPlace(
                            name = name,
                            distanceMeters = metersBetween(latitude, longitude, placeLat, placeLon),
                            directionsUrl = GoogleMapsLinks.directions(placeLat, placeLon),
                        ),
                    )
                }
            }.sortedBy { it.distanceMeters }.distinctBy { it.name }.take(MAX_PLACES)
        } finally {
            // The finally block runs on the non-200 return and on parse errors as well.
            connection.disconnect()
        }
    }

    /**
     * Half-widths are in degrees, and 0.02° of latitude is about 2.2 km.
     */
    private companion object {
        const val NOMINATIM_URL = "https://nominatim.openstreetmap.org/search"
        const val USER_AGENT = "Peldetia-Android/1.0"
        const val MAX_PLACES = 3
        const val TOTAL_TIMEOUT_MILLIS = 12_000L
        // Three tries, each a strict superset of the last, so widening never
        // loses a closer result.
        val SEARCH_HALF_WIDTHS_DEGREES = listOf(0.02, 0.06, 0.20)
    }
}

/** Distance between two coordinates, in metres (haversine). */
internal fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    val earthRadius = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2).pow(2.0)
    // For example, a 0.01° latitude change at the same longitude gives dLat ≈ 1.745e-4 rad, so 2 ×
    // 6,371,000 × 8.73e-5 ≈ 1112 m.
    return (2 * earthRadius * asin(sqrt(a))).roundToInt()
}
