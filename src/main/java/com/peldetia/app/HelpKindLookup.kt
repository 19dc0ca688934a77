/*
 * Invoking it runs the episode's nearby lookup for the incident type fixed at construction.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.IncidentType

internal class HelpKindLookup(
    private val episode: EmergencyEpisode,
    private val kind: IncidentType,
) {
    suspend operator fun invoke() {
        episode.runNearbyLookup(kind)
    }
}
