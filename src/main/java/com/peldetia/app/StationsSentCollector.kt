/*
 * Forwards the keys of each emitted alert-state map whose state is Sent to the episode log's
 * stationsSent.
 */
package com.peldetia.app

import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class StationsSentCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    /**
     * Keys in any other state, such as Failed, are dropped before logging.
     */
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        episode.episodeLog.stationsSent(
            value.filterValues { it == NearbyAlertState.Sent }.keys,
        )
    }
}
