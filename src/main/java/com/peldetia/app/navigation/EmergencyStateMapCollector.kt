/*
 * Adapts a collector of emergency states so it can receive snapshots, passing on each snapshot's
 * state.
 */
package com.peldetia.app.navigation

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState

import kotlinx.coroutines.flow.FlowCollector

class EmergencyStateMapCollector(
    private val downstream: FlowCollector<EmergencyState?>,
) : FlowCollector<EmergencySnapshot?> {
    override suspend fun emit(value: EmergencySnapshot?) {
        // A null snapshot is forwarded as a null state, so no emission is dropped.
        downstream.emit(value?.state)
    }
}
