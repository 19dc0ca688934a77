/*
 * Forwards the keys of each emitted alert-state map whose state is Sent to the episode log's
 * circleLocated.
 */
package com.peldetia.app

import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class CircleLocatedCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    /**
     * Only Sent entries count as located; every other state is filtered out.
     */
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        episode.episodeLog.circleLocated(
            value.filterValues { it == NearbyAlertState.Sent }.keys,
        )
    }
}
