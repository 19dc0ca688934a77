/*
 * Asks the episode to keep retrying whenever an emitted alert-state map holds any Failed or
 * NoPermission entry.
 */
package com.peldetia.app

import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class AlertRetryCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        val retriable = value.values.any {
            it == NearbyAlertState.Failed || it == NearbyAlertState.NoPermission
        }
        // An empty map triggers nothing; each matching emission calls keepRetrying once.
        if (retriable) {
            episode.keepRetrying()
        }
    }
}
