/*
 * Wraps another snapshot collector and passes on only EMERGENCY_ACTIVE snapshots, dropping every
 * other emission.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forward the snapshot only while an emergency is active.
 */
class ActiveEmergencyFilter(
    private val downstream: FlowCollector<EmergencySnapshot?>
) : FlowCollector<EmergencySnapshot?> {
    override suspend fun emit(value: EmergencySnapshot?) {
        // A null snapshot fails the comparison and is dropped.
        if (value?.state == EmergencyState.EMERGENCY_ACTIVE) downstream.emit(value)
    }
}
