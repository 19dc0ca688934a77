/*
 * Lets the emergency controller serve as a LocationFlowReporter by forwarding each reported state
 * to it unchanged, with equality tied to that controller.
 */
package com.peldetia.app

import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.location.LocationFlowReporter

internal class LocationFlowDelegate(
    private val controller: DefaultEmergencyController,
) : LocationFlowReporter {
    override suspend fun reportLocationFlow(state: LocationFlowState) =
        controller.reportLocationFlow(state)

    // Two delegates are equal when they forward to the same controller.
    override fun equals(other: Any?): Boolean =
        other is LocationFlowDelegate && other.controller == controller

    /**
     * Hashing only the controller keeps hashCode consistent with equals for hash-based
     * collections.
     */
    override fun hashCode(): Int = controller.hashCode()
}
