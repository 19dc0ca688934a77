/*
 * Each place pairs a title with a fixed English explanation, and the declaration order sets the
 * order of its entries.
 */
package com.peldetia.feature.safetycircle

/** A kind of nearby place the user can open in their map app. */
enum class NearbyPlace(val label: String, val detail: String) {
    HOSPITAL("Nearest hospital", "Opens your map app on hospitals around you."),
    POLICE("Nearest police station", "Opens your map app on police stations around you."),
    FIRE_STATION("Nearest fire station", "Opens your map app on fire stations around you.")
}
