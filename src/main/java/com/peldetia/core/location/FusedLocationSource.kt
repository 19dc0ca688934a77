/*
 * Reads positions from the Play services fused location provider. A fresh fix asks for high
 * accuracy, or for balanced power when the battery is low; a task that fails throws from the
 * await, and a provider with no position gives null.
 */
package com.peldetia.core.location

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

/** Callers check the location permission before asking for a position. */
@SuppressLint("MissingPermission")
class FusedLocationSource(
    private val client: FusedLocationProviderClient,
) : LocationSource {

    override suspend fun getCurrentLocation(batteryLow: Boolean): GeoCoordinates? {
        val priority = if (batteryLow) Priority.PRIORITY_BALANCED_POWER_ACCURACY else Priority.PRIORITY_HIGH_ACCURACY
        // Cancelling the coroutine (e.g. an overall timeout) cancels the request through the token.
        val cancellation = CancellationTokenSource()
        return client.getCurrentLocation(priority, cancellation.token).await(cancellation)?.toCoordinates()
    }

    override suspend fun getLastKnownLocation(): GeoCoordinates? =
        client.lastLocation.await()?.toCoordinates()

    private fun Location.toCoordinates() = GeoCoordinates(latitude, longitude)
}
