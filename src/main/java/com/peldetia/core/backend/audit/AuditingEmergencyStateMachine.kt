/*
 * Wraps an emergency state machine so every transition call also pushes the engine's new
 * audit-trail entries to a repository under one emergency event id. Each public action delegates
 * to the engine, then runs the shared sync step before returning the engine's result unchanged.
 * The count of entries already pushed is kept between calls, so each sync sends only what the
 * trail gained since the last one.
 */
package com.peldetia.core.backend.audit

import com.peldetia.core.emergencyengine.EmergencyCompanionState
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyStateMachine
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.emergencyengine.Unified911FlowState

/**
 * Emergency State Machine + Backend Audit Sync
 *
 * Evénementiel—chaque transition du module Emergency
 * produit des AuditEvent qui sont synchronisés vers le backend.
 */
class AuditingEmergencyStateMachine(
    private val engine: EmergencyStateMachine,
    private val repository: AuditLogRepository,
    private val emergencyEventId: String
) {
    /**
     * Number of leading audit-trail entries already appended; it is also the index passed with the
     * next entry, so indices go 0, 1, 2… with no gaps.
     */
    private var syncedCount = 0

    /**
     * Every action below follows the same order: engine call first, then sync, so entries written
     * by that transition are sent before the caller sees the result.
     */
    suspend fun detectEmergency(): Result<EmergencySnapshot> {
        val result = engine.detectEmergency()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun confirmEmergency(): Result<EmergencySnapshot> {
        val result = engine.confirmEmergency()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun activateEmergency(): Result<EmergencySnapshot> {
        val result = engine.activateEmergency()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun markUserSafe(): Result<EmergencySnapshot> {
        val result = engine.markUserSafe()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun resolveEmergency(): Result<EmergencySnapshot> {
        val result = engine.resolveEmergency()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun closeEmergency(): Result<EmergencySnapshot> {
        val result = engine.closeEmergency()
        syncNewAuditEntries(result)
        return result
    }

    suspend fun updateLocationFlow(newState: LocationFlowState): Result<EmergencySnapshot> {
        val result = engine.updateLocationFlow(newState)
        syncNewAuditEntries(result)
        return result
    }

    suspend fun updateUnified911Flow(newState: Unified911FlowState): Result<EmergencySnapshot> {
        val result = engine.updateUnified911Flow(newState)
        syncNewAuditEntries(result)
        return result
    }

    suspend fun updateEmergencyServiceFlow(newState: EmergencyServiceFlowState): Result<EmergencySnapshot> {
        val result = engine.updateEmergencyServiceFlow(newState)
        syncNewAuditEntries(result)
        return result
    }

    suspend fun updateFamilyAlertFlow(newState: FamilyAlertFlowState): Result<EmergencySnapshot> {
        val result = engine.updateFamilyAlertFlow(newState)
        syncNewAuditEntries(result)
        return result
    }

    suspend fun updateEmergencyCompanion(newState: EmergencyCompanionState): Result<EmergencySnapshot> {
        val result = engine.updateEmergencyCompanion(newState)
        syncNewAuditEntries(result)
        return result
    }

    /**
     * The sync runs whether the engine result succeeded or failed, because it reads the trail
     * directly rather than the result.
     */
    private suspend fun syncNewAuditEntries(result: Result<EmergencySnapshot>) {
        val currentTrail = engine.getAuditTrail()
        // With a trail of 5 and syncedCount 2, entries 2, 3 and 4 are appended; if entry 3 fails,
        // syncedCount stays 3 and entry 3 is retried on the next call.
        while (syncedCount < currentTrail.size) {
            val entry = currentTrail[syncedCount]
            val appendResult = repository.append(
                emergencyEventId,
                syncedCount,
                entry
            )
            if (appendResult.isFailure) {
                // Stop at the first failure; the next call resumes from syncedCount
                break
            }
            // Advanced only after a successful append, so an entry is never skipped.
            syncedCount++
        }
    }

    /**
     * Reads straight from the engine and triggers no sync.
     */
    fun getSnapshot(): EmergencySnapshot = engine.snapshot
}
