/*
 * Forwards the keys of each emitted alert-state map whose state is Sent to the episode log's
 * allClearDelivered.
 */
package com.peldetia.app

import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class AllClearDeliveredCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    /**
     * An empty map or one with no Sent entries logs an empty set.
     */
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        episode.episodeLog.allClearDelivered(
            value.filterValues { it == NearbyAlertState.Sent }.keys,
        )
    }
}
