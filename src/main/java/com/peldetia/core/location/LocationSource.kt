/*
 * Provides the two location lookups, where null means no coordinate is available.
 */
package com.peldetia.core.location

interface LocationSource {
    suspend fun getCurrentLocation(batteryLow: Boolean = false): GeoCoordinates?
    suspend fun getLastKnownLocation(): GeoCoordinates?
}
