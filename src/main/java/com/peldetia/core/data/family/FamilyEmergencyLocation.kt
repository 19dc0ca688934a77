/*
 * Where a circle member's emergency was last located, in degrees.
 */
package com.peldetia.core.data.family

data class FamilyEmergencyLocation(
    val latitude: Double,
    val longitude: Double,
)
