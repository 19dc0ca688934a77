/*
 * Filters upstream snapshots down to those whose state is in EmergencyEpisode.EPISODE_FINISHED and
 * emits them unchanged.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.EmergencySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Only lets through snapshots whose state ends the episode. */
internal class FinishedSnapshotFilter(
    private val upstream: Flow<EmergencySnapshot?>,
) : Flow<EmergencySnapshot?> {
    override suspend fun collect(collector: FlowCollector<EmergencySnapshot?>) {
        upstream.collect { collector.emitIfFinished(it) }
    }

    private suspend fun FlowCollector<EmergencySnapshot?>.emitIfFinished(
        snapshot: EmergencySnapshot?,
    ) {
        // For a null snapshot the safe call tests whether null is in the set, so it passes only if
        // EPISODE_FINISHED contains null.
        if (snapshot?.state in EmergencyEpisode.EPISODE_FINISHED) {
            emit(snapshot)
        }
    }
}
