/*
 * Adapts a collector of map points into one that accepts coordinates, copying latitude and
 * longitude into a MapPoint.
 */
package com.peldetia.app

import com.peldetia.core.location.GeoCoordinates
import com.peldetia.feature.emergencyactive.MapPoint

import kotlinx.coroutines.flow.FlowCollector

class MapPointCollector(
    private val collector: FlowCollector<MapPoint?>,
) : FlowCollector<GeoCoordinates?> {
    override suspend fun emit(value: GeoCoordinates?) {
        // A null coordinate is passed on as a null point.
        collector.emit(value?.let { MapPoint(latitude = it.latitude, longitude = it.longitude) })
    }
}
