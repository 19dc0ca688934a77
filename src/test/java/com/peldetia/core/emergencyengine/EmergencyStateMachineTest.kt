/*
 * Checks the in-memory EmergencyStateMachine: the forward path from IDLE through detection,
 * confirmation, activation and resolution to close, the refusal of steps taken out of order, side
 * flows that may change only while an emergency is in progress, and the audit trail. Every
 * transition returns a Result holding the new snapshot. A refused call returns a failure and
 * leaves the snapshot unchanged.
 */
package com.peldetia.core.emergencyengine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmergencyStateMachineTest {
    @Test
    fun walksFromDetectionToClose() {
        val engine = EmergencyStateMachine()
        // Each step succeeds only from the state the step before it produced.
        assertEquals(EmergencyState.EMERGENCY_DETECTED, engine.detectEmergency().getOrThrow().state)
        assertEquals(EmergencyState.EMERGENCY_CONFIRMED, engine.confirmEmergency().getOrThrow().state)
        assertEquals(EmergencyState.EMERGENCY_ACTIVE, engine.activateEmergency().getOrThrow().state)
        assertEquals(EmergencyState.EMERGENCY_RESOLVED, engine.resolveEmergency().getOrThrow().state)
        assertEquals(EmergencyState.CLOSED, engine.closeEmergency().getOrThrow().state)
    }

    @Test
    fun refusesStepsOutOfOrderAndKeepsTheState() {
        val engine = EmergencyStateMachine()
        assertTrue(engine.confirmEmergency().isFailure)
        assertTrue(engine.markUserSafe().isFailure)
        engine.detectEmergency()
        assertTrue(engine.activateEmergency().isFailure)
        assertTrue(engine.resolveEmergency().isFailure)
        assertTrue(engine.closeEmergency().isFailure)
        // Once already detected, a second detectEmergency is refused.
        assertTrue(engine.detectEmergency().isFailure)
        // The state is still EMERGENCY_DETECTED after every refused call.
        assertEquals(EmergencyState.EMERGENCY_DETECTED, engine.snapshot.state)
    }

    @Test
    fun markedSafeCanOnlyBeResolvedOrClosed() {
        // Starts from a snapshot already at EMERGENCY_CONFIRMED instead of stepping through
        // detection.
        val engine = EmergencyStateMachine(EmergencySnapshot(state = EmergencyState.EMERGENCY_CONFIRMED))
        assertEquals(EmergencyState.USER_MARKED_SAFE, engine.markUserSafe().getOrThrow().state)
        assertTrue(engine.markUserSafe().isFailure)
        assertTrue(engine.activateEmergency().isFailure)
        assertTrue(engine.detectEmergency().isFailure)
        // From USER_MARKED_SAFE, close is accepted directly.
        assertEquals(EmergencyState.CLOSED, engine.closeEmergency().getOrThrow().state)
        // Once CLOSED, resolve is refused.
        assertTrue(engine.resolveEmergency().isFailure)
    }

    @Test
    fun flowsChangeOnlyWhileAnEmergencyIsInProgress() {
        val engine = EmergencyStateMachine()
        // Refused at IDLE because no emergency is in progress yet.
        assertTrue(engine.updateLocationFlow(LocationFlowState.InProgress).isFailure)
        engine.detectEmergency()
        engine.confirmEmergency()
        engine.activateEmergency()
        // Changing a side flow leaves the main state at EMERGENCY_ACTIVE.
        val snapshot = engine.updateFamilyAlertFlow(FamilyAlertFlowState.DeliveryFailed).getOrThrow()
        assertEquals(FamilyAlertFlowState.DeliveryFailed, snapshot.familyAlertFlowState)
        assertEquals(EmergencyState.EMERGENCY_ACTIVE, snapshot.state)
        engine.markUserSafe()
        // After markUserSafe, flow updates fail, and the service flow keeps its Idle default.
        assertTrue(engine.updateEmergencyServiceFlow(EmergencyServiceFlowState.Succeeded).isFailure)
        assertEquals(EmergencyServiceFlowState.Idle, engine.snapshot.emergencyServiceFlowState)
    }

    @Test
    fun auditTrailRecordsRefusedCallsToo() {
        val engine = EmergencyStateMachine()
        engine.activateEmergency()
        engine.detectEmergency()
        val trail = engine.getAuditTrail()
        // The refused activate call is logged as well, with accepted false and a target state
        // equal to the unchanged IDLE.
        assertEquals(listOf("activateEmergency", "detectEmergency"), trail.map { it.action })
        assertFalse(trail[0].accepted)
        assertEquals(EmergencyState.IDLE, trail[0].to)
        assertTrue(trail[1].accepted)
        assertEquals(EmergencyState.EMERGENCY_DETECTED, trail[1].to)
    }
}
