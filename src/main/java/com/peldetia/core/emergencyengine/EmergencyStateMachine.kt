/*
 * The emergency engine in memory. It holds the current snapshot and moves it along
 * IDLE -> EMERGENCY_DETECTED -> EMERGENCY_CONFIRMED -> EMERGENCY_ACTIVE, and from any of the three
 * in-progress states to USER_MARKED_SAFE; an active or marked-safe emergency can be resolved, and
 * a marked-safe or resolved one closed. Flow states change only while an emergency is in
 * progress. Every call returns the new snapshot, or a failure when the move is not allowed from
 * the current state, which then stays as it was. Each call, accepted or not, adds one entry to the
 * audit trail.
 */
package com.peldetia.core.emergencyengine

class EmergencyStateMachine(initial: EmergencySnapshot = EmergencySnapshot()) {
    var snapshot: EmergencySnapshot = initial
        private set

    private val auditTrail = mutableListOf<AuditEvent>()

    fun detectEmergency(): Result<EmergencySnapshot> =
        move("detectEmergency", setOf(EmergencyState.IDLE), EmergencyState.EMERGENCY_DETECTED)

    fun confirmEmergency(): Result<EmergencySnapshot> =
        move("confirmEmergency", setOf(EmergencyState.EMERGENCY_DETECTED), EmergencyState.EMERGENCY_CONFIRMED)

    fun activateEmergency(): Result<EmergencySnapshot> =
        move("activateEmergency", setOf(EmergencyState.EMERGENCY_CONFIRMED), EmergencyState.EMERGENCY_ACTIVE)

    fun markUserSafe(): Result<EmergencySnapshot> =
        move("markUserSafe", IN_PROGRESS, EmergencyState.USER_MARKED_SAFE)

    fun resolveEmergency(): Result<EmergencySnapshot> =
        move(
            "resolveEmergency",
            setOf(EmergencyState.EMERGENCY_ACTIVE, EmergencyState.USER_MARKED_SAFE),
            EmergencyState.EMERGENCY_RESOLVED,
        )

    fun closeEmergency(): Result<EmergencySnapshot> =
        move(
            "closeEmergency",
            setOf(EmergencyState.USER_MARKED_SAFE, EmergencyState.EMERGENCY_RESOLVED),
            EmergencyState.CLOSED,
        )

    fun updateLocationFlow(newState: LocationFlowState): Result<EmergencySnapshot> =
        update("updateLocationFlow($newState)") { it.copy(locationFlowState = newState) }

    fun updateUnified911Flow(newState: Unified911FlowState): Result<EmergencySnapshot> =
        update("updateUnified911Flow($newState)") { it.copy(unified911FlowState = newState) }

    fun updateEmergencyServiceFlow(newState: EmergencyServiceFlowState): Result<EmergencySnapshot> =
        update("updateEmergencyServiceFlow($newState)") { it.copy(emergencyServiceFlowState = newState) }

    fun updateFamilyAlertFlow(newState: FamilyAlertFlowState): Result<EmergencySnapshot> =
        update("updateFamilyAlertFlow($newState)") { it.copy(familyAlertFlowState = newState) }

    fun updateEmergencyCompanion(newState: EmergencyCompanionState): Result<EmergencySnapshot> =
        update("updateEmergencyCompanion($newState)") { it.copy(companionState = newState) }

    /** A copy, so later calls do not change a list already handed out. */
    fun getAuditTrail(): List<AuditEvent> = auditTrail.toList()

    private fun move(action: String, from: Set<EmergencyState>, to: EmergencyState): Result<EmergencySnapshot> =
        apply(action, snapshot.state in from) { it.copy(state = to) }

    private fun update(action: String, change: (EmergencySnapshot) -> EmergencySnapshot): Result<EmergencySnapshot> =
        apply(action, snapshot.state in IN_PROGRESS, change)

    private fun apply(
        action: String,
        allowed: Boolean,
        change: (EmergencySnapshot) -> EmergencySnapshot,
    ): Result<EmergencySnapshot> {
        val before = snapshot
        if (allowed) snapshot = change(before)
        auditTrail += AuditEvent(action, before.state, snapshot.state, allowed, System.currentTimeMillis())
        return if (allowed) {
            Result.success(snapshot)
        } else {
            Result.failure(IllegalStateException("$action is not allowed in ${before.state}"))
        }
    }

    companion object {
        /** The states of an emergency that has started and not yet ended. */
        val IN_PROGRESS = setOf(
            EmergencyState.EMERGENCY_DETECTED,
            EmergencyState.EMERGENCY_CONFIRMED,
            EmergencyState.EMERGENCY_ACTIVE,
        )
    }
}
