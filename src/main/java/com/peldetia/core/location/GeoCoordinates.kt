/*
 * One position in decimal degrees. The places package names the same value through a typealias.
 */
package com.peldetia.core.location

data class GeoCoordinates(
    val latitude: Double,
    val longitude: Double,
)
