/*
 * Lists the fine and coarse location permissions that are requested as one group.
 */
package com.peldetia.core.permissions

import android.Manifest

object LocationPermission {
    val REQUESTED = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}

/**
 * Gives one state for location access: Granted if either fine or coarse is granted, otherwise the
 * fine-location state.
 */
fun PermissionChecker.locationState(): PermissionState =
    LocationPermission.REQUESTED
        .any { currentState(it) == PermissionState.Granted }
        .let { granted -> if (granted) PermissionState.Granted else currentState(LocationPermission.REQUESTED.first()) }
