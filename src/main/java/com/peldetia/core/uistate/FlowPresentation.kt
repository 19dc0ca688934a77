/*
 * Turns a flow state of the engine into the short label and tone the emergency screen shows for
 * it.
 */
package com.peldetia.core.uistate

import com.peldetia.core.emergencyengine.EmergencyServiceFlowState

data class FlowPresentation(
    val label: String,
    val tone: PresentationTone,
)

fun EmergencyServiceFlowState.toPresentation(): FlowPresentation = when (this) {
    EmergencyServiceFlowState.Idle -> FlowPresentation("Not started", PresentationTone.NEUTRAL)
    EmergencyServiceFlowState.InProgress -> FlowPresentation("Searching nearby", PresentationTone.IN_PROGRESS)
    EmergencyServiceFlowState.Succeeded -> FlowPresentation("Found nearby", PresentationTone.SUCCESS)
    EmergencyServiceFlowState.NoResults -> FlowPresentation("None found nearby", PresentationTone.PENDING)
    EmergencyServiceFlowState.Failed -> FlowPresentation("Search failed", PresentationTone.FAILURE)
}
