/*
 * Maps each responder category to the type string used when searching places for it.
 */
package com.peldetia.core.places

/** Responder categories that places can be looked up for. */
enum class PlacesCategory(
    /** Places type value for this category. */
    val placesType: String,
) {
    FIRE_STATION("fire_station"),
    POLICE("police"),
    HOSPITAL("hospital"),
}
