/*
 * Presents a coordinate flow as a flow of map points; every collection starts a fresh collection
 * of the source through MapPointCollector.
 */
package com.peldetia.app

import com.peldetia.core.location.GeoCoordinates
import com.peldetia.feature.emergencyactive.MapPoint

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapPointFlow(
    private val source: Flow<GeoCoordinates?>,
) : Flow<MapPoint?> {
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        source.collect(MapPointCollector(collector))
    }
}
