/*
 * Presents a snapshot flow as a flow of states by wrapping each downstream collector, without
 * buffering or extra coroutines.
 */
package com.peldetia.app.navigation

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmergencyStateMappedFlow(
    private val source: Flow<EmergencySnapshot?>,
) : Flow<EmergencyState?> {
    override suspend fun collect(collector: FlowCollector<EmergencyState?>) {
        // Every collect call collects source anew, so a cold source runs once per collector.
        source.collect(EmergencyStateMapCollector(collector))
    }
}
