/*
 * Builds a plain-text share of the user's position. A permission check guards a fresh fix, the
 * last known fix is the fallback, and the resulting link goes to a chooser.
 */
package com.peldetia.app

import android.content.Intent
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.permissions.locationState

/**
 * Shares the user's current location, or else the last known one, as a maps link through the system
 * chooser. Returns false when location permission is missing or no location is available.
 */
internal suspend fun shareCurrentLocation(
    activity: MainActivity,
    permissionChecker: AndroidPermissionChecker,
    source: FusedLocationSource,
): Boolean {
    if (permissionChecker.locationState() != PermissionState.Granted) return false
    // Exceptions from either location read are not caught here and propagate to the caller.
    val point = source.getCurrentLocation() ?: source.getLastKnownLocation() ?: return false
    val link = mapsLink(point.latitude, point.longitude)
    val share = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The link is placed inside a fixed sentence, so the receiving app gets a single text
        // body.
        putExtra(Intent.EXTRA_TEXT, "Here's my current location: $link")
    }
    activity.startActivity(Intent.createChooser(share, "Share your location"))
    // True means the chooser was launched, not that the user completed the share.
    return true
}
