/*
 * Maps each kind of nearby help to the text used when searching for it.
 */
package com.peldetia.app

enum class NearbyHelpQuery(val searchTerm: String) {
    HOSPITAL("hospital"),
    POLICE("police station"),
    FIRE_STATION("fire station"),
}
