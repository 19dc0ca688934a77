/*
 * Runs one lookup of the emergency services near a position. The incident type picks the place
 * categories, each category is searched, every place found is asked for its details, and the
 * results go to the result reporter nearest first. Every state change goes through
 * EmergencyServiceFlowReporter, and the reporter's result is what run returns on every path.
 */
package com.peldetia.core.places

import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class EmergencyServiceFlowCoordinator(
    private val nearbySearchSource: NearbySearchSource,
    private val detailsSource: PlaceDetailsSource,
    private val reporter: EmergencyServiceFlowReporter,
    private val resultReporter: EmergencyServiceResultReporter,
) {
    suspend fun run(incidentType: IncidentType?, location: GeoCoordinates): Result<EmergencySnapshot> {
        reporter.reportEmergencyServiceFlow(EmergencyServiceFlowState.InProgress)
        // A search or details call that throws fails the whole lookup; the results of the last
        // successful lookup stay with the result reporter.
        val results = runCatching {
            categoriesFor(incidentType).flatMap { category ->
                nearbySearchSource.search(location, category).map { place ->
                    val details = detailsSource.getDetails(place.placeId)
                    EmergencyServiceLookupResult(
                        name = details?.name,
                        address = details?.address,
                        phoneNumber = details?.phoneNumber,
                        distanceMeters = distanceMeters(location, place.coordinates),
                        category = category,
                        coordinates = place.coordinates,
                    )
                }
            }.sortedBy { it.distanceMeters }
        }.getOrElse { return reporter.reportEmergencyServiceFlow(EmergencyServiceFlowState.Failed) }
        resultReporter.reportEmergencyServiceResult(results)
        val state = if (results.isEmpty()) EmergencyServiceFlowState.NoResults else EmergencyServiceFlowState.Succeeded
        return reporter.reportEmergencyServiceFlow(state)
    }

    companion object {
        /** Great-circle distance between two positions, in metres (haversine). */
        fun distanceMeters(a: GeoCoordinates, b: GeoCoordinates): Double {
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2.0)
            return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
        }

        /** A named kind searches its own category; rescue, other or no kind searches all three. */
        private fun categoriesFor(incidentType: IncidentType?): List<PlacesCategory> = when (incidentType) {
            IncidentType.FIRE -> listOf(PlacesCategory.FIRE_STATION)
            IncidentType.POLICE -> listOf(PlacesCategory.POLICE)
            IncidentType.MEDICAL -> listOf(PlacesCategory.HOSPITAL)
            IncidentType.RESCUE, IncidentType.OTHER, null -> PlacesCategory.entries
        }

        private const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}
