/*
 * Reads positions from the Play services fused location provider. A fresh fix asks for high
 * accuracy, or for balanced power when the battery is low. A provider with no position, and a
 * task that fails because Play services can't give one (missing, disabled or out of date), give
 * null: no fix.
 */
package com.peldetia.core.location

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.common.api.ApiException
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
        return noFixWithoutPlayServices { client.getCurrentLocation(priority, cancellation.token).await(cancellation) }
    }

    override suspend fun getLastKnownLocation(): GeoCoordinates? =
        noFixWithoutPlayServices { client.lastLocation.await() }

    private inline fun noFixWithoutPlayServices(read: () -> Location?): GeoCoordinates? =
        try { read()?.toCoordinates() } catch (unavailable: ApiException) { null }

    private fun Location.toCoordinates() = GeoCoordinates(latitude, longitude)
}
