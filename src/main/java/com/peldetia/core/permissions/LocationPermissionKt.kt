/*
 * Gives one state for location access: Granted if either fine or coarse is granted, otherwise the
 * fine-location state.
 */
@file:JvmName("LocationPermissionKt")

package com.peldetia.core.permissions

fun PermissionChecker.locationState(): PermissionState =
    LocationPermission.REQUESTED
        .any { currentState(it) == PermissionState.Granted }
        .let { granted -> if (granted) PermissionState.Granted else currentState(LocationPermission.REQUESTED.first()) }
