/*
 * Reacts to each nearby-alert state map by picking the devices marked Sent and following up on
 * them: an owed all-clear goes first, otherwise the latest emergency fix if the episode is still
 * active.
 */
package com.peldetia.app

import com.peldetia.core.location.GeoCoordinates
import com.peldetia.core.places.NearbyAlertState

import kotlinx.coroutines.flow.FlowCollector

internal class SentRecipientsCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Map<String, NearbyAlertState>> {
    override suspend fun emit(value: Map<String, NearbyAlertState>) {
        val sentIds = value.filterValues { it == NearbyAlertState.Sent }.keys
        // A map with no Sent entries triggers nothing.
        if (sentIds.isEmpty()) {
            return
        }
        // While an all-clear is owed, it goes to these same devices instead
        // of a location update.
        val owedOutcome = episode.allClearOwed
        if (owedOutcome != null) {
            episode.sendAllClear(sentIds, owedOutcome)
        } else if (episode.episodeActive) {
            episode.lastEmergencyFix?.let { fix -> episode.tellWhereTheyAre(fix) }
        }
    }
}
