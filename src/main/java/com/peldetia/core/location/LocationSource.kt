/*
 * Provides the two location lookups, where null means no coordinate is available.
 */
package com.peldetia.core.location

interface LocationSource {
    suspend fun getCurrentLocation(): GeoCoordinates?
    suspend fun getLastKnownLocation(): GeoCoordinates?
}
