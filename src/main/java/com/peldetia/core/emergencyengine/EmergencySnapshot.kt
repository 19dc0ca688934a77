/*
 * One immutable picture of the emergency engine: the main state and the state of each of its
 * flows. Every field has a default, so EmergencySnapshot() is the idle engine with no flow
 * started.
 */
package com.peldetia.core.emergencyengine

data class EmergencySnapshot(
    val state: EmergencyState = EmergencyState.IDLE,
    val locationFlowState: LocationFlowState = LocationFlowState.Idle,
    val unified911FlowState: Unified911FlowState = Unified911FlowState.Idle,
    val emergencyServiceFlowState: EmergencyServiceFlowState = EmergencyServiceFlowState.Idle,
    val familyAlertFlowState: FamilyAlertFlowState = FamilyAlertFlowState.Idle,
    val companionState: EmergencyCompanionState = EmergencyCompanionState.Idle,
)
