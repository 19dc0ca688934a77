/*
 * Lets the emergency controller serve as an EmergencyServiceFlowReporter by forwarding each
 * reported state to it unchanged, with equality tied to that controller.
 */
package com.peldetia.app

import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.places.EmergencyServiceFlowReporter

internal class EmergencyServiceFlowDelegate(
    private val controller: DefaultEmergencyController,
) : EmergencyServiceFlowReporter {
    override suspend fun reportEmergencyServiceFlow(state: EmergencyServiceFlowState) =
        controller.reportEmergencyServiceFlow(state)

    // Two delegates are equal when they forward to the same controller.
    override fun equals(other: Any?): Boolean =
        other is EmergencyServiceFlowDelegate && other.controller == controller

    /**
     * Hashing only the controller keeps hashCode consistent with equals, so equal delegates always
     * share one hash code, as hash-based collections require.
     */
    override fun hashCode(): Int = controller.hashCode()
}
