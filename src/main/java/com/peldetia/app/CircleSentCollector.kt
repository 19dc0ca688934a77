/*
 * Forwards the keys of each emitted alert-state map whose state is Sent to the episode log's
 * circleSent.
 */
package com.peldetia.app

import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class CircleSentCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    /**
     * Each emission passes the whole current Sent set, not just the keys that changed.
     */
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        episode.episodeLog.circleSent(
            value.filterValues { it == NearbyAlertState.Sent }.keys,
        )
    }
}
