/*
 * One emergency service found by a lookup, with its distance; the other details may be absent.
 */
package com.peldetia.core.places

data class EmergencyServiceLookupResult(
    val name: String?,
    val address: String?,
    val phoneNumber: String?,
    val distanceMeters: Double,
    val category: PlacesCategory? = null,
    val coordinates: GeoCoordinates? = null,
)
