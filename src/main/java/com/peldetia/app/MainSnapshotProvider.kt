/*
 * Supplies the companion with the engine's emergency snapshot. It waits on the controller's
 * snapshot flow for the first non-null value, for at most two seconds, and otherwise returns a
 * default-constructed snapshot.
 */
package com.peldetia.app

import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.feature.companion.EmergencySnapshotProvider
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wires the engine’s current snapshot into the companion’s voice layer. `currentSnapshot()`
 * waits for the first non-null snapshot; if none arrives within [SNAPSHOT_WAIT_MS] it falls back
 * to a default, idle snapshot instead of waiting any longer.
 */
internal class MainSnapshotProvider(
    private val emergencyController: DefaultEmergencyController
) : EmergencySnapshotProvider {
    /**
     * withTimeoutOrNull yields null on timeout, so the elvis supplies the default. For example, if
     * the flow emits only nulls for 2000 ms, the caller gets EmergencySnapshot().
     */
    override suspend fun currentSnapshot(): EmergencySnapshot =
        withTimeoutOrNull(SNAPSHOT_WAIT_MS) { emergencyController.observeSnapshot().filterNotNull().first() }
            ?: EmergencySnapshot()

    private companion object {
        // Milliseconds, so the wait is two seconds.
        const val SNAPSHOT_WAIT_MS = 2_000L
    }
}
