/*
 * One point drawn on the emergency map: the user's position or a step of a responder's route.
 */
package com.peldetia.feature.emergencyactive

data class MapPoint(
    val latitude: Double,
    val longitude: Double,
)
