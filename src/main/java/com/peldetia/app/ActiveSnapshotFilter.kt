/*
 * Cold flow wrapper: each collect routes upstream snapshots through a new
 * ActiveEmergencyFilter wrapped around the caller's collector.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.EmergencySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes upstream snapshots through ActiveEmergencyFilter. */
internal class ActiveSnapshotFilter(
    private val upstream: Flow<EmergencySnapshot?>,
) : Flow<EmergencySnapshot?> {
    override suspend fun collect(collector: FlowCollector<EmergencySnapshot?>) {
        // Built once per collection, so separate collectors share no wrapper state.
        upstream.collect(
            ActiveEmergencyFilter(
                collector,
            ),
        )
    }
}
