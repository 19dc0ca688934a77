/*
 * Finds an optional position first, then turns the place into a query, and returns whatever the
 * map action reports. Coordinates are read only after the permission check passes.
 */
package com.peldetia.app

import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.permissions.locationState
import com.peldetia.feature.safetycircle.NearbyPlace

/**
 * Maps the nearby place to a [NearbyHelpQuery] and hands it to the injected [IntentNearbyHelpMapAction],
 * along with the last known location when location permission is granted and a fix can be read.
 */
internal suspend fun findNearbyPlace(
    place: NearbyPlace,
    permissionChecker: AndroidPermissionChecker,
    action: IntentNearbyHelpMapAction,
    source: FusedLocationSource,
): Boolean {
    val coordinates = if (permissionChecker.locationState() == PermissionState.Granted) {
        // Any exception from reading the fix becomes null, so a failed read still shows the map,
        // only without coordinates.
        runCatching { source.getLastKnownLocation() }.getOrNull()
    } else {
        null
    }
    // With no else branch, this when must cover every NearbyPlace value, so a new value won't
    // compile until it is mapped here.
    val query = when (place) {
        NearbyPlace.HOSPITAL -> NearbyHelpQuery.HOSPITAL
        NearbyPlace.POLICE -> NearbyHelpQuery.POLICE
        NearbyPlace.FIRE_STATION -> NearbyHelpQuery.FIRE_STATION
    }
    // Latitude and longitude are either both null or both set, since they come from the same
    // coordinates.
    return action.show(query = query, latitude = coordinates?.latitude, longitude = coordinates?.longitude)
}
