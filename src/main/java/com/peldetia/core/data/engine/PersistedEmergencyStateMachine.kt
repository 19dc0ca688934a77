/*
 * Wraps an in-memory EmergencyStateMachine so that every successful transition is also written to
 * a snapshot repository. Each public transition runs under one mutex: it calls the engine, and on
 * success it saves the resulting snapshot, tagged with the event id and a time from the injected
 * clock. Failed results are returned unchanged and nothing is saved. Instances come only from
 * start, which saves the new engine's initial snapshot, or from restore, which rebuilds the engine
 * from the repository's current entity.
 */
package com.peldetia.core.data.engine

import com.peldetia.core.data.repository.EmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.EmergencyCompanionState
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyStateMachine
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.emergencyengine.Unified911FlowState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersistedEmergencyStateMachine private constructor(
    private val engine: EmergencyStateMachine,
    private val repository: EmergencyStateSnapshotRepository,
    private val emergencyEventId: String?,
    private val nowEpochMillis: () -> Long,
) {
    /**
     * Every transition goes through this mutex, so an engine change and its save run as one step.
     * A concurrent call cannot slip its own save in between and leave the repository behind the
     * engine.
     */
    private val lock = Mutex()

    /**
     * This getter reads the engine without taking the lock. It can show a change whose save has
     * not finished yet.
     */
    val snapshot: EmergencySnapshot
        get() = engine.snapshot

    suspend fun detectEmergency(): Result<EmergencySnapshot> = locked {
        engine.detectEmergency()
    }

    suspend fun confirmEmergency(): Result<EmergencySnapshot> = locked {
        engine.confirmEmergency()
    }

    suspend fun activateEmergency(): Result<EmergencySnapshot> = locked {
        engine.activateEmergency()
    }

    suspend fun markUserSafe(): Result<EmergencySnapshot> = locked {
        engine.markUserSafe()
    }

    suspend fun resolveEmergency(): Result<EmergencySnapshot> = locked {
        engine.resolveEmergency()
    }

    suspend fun closeEmergency(): Result<EmergencySnapshot> = locked {
        engine.closeEmergency()
    }

    suspend fun updateLocationFlow(newState: LocationFlowState): Result<EmergencySnapshot> = locked {
        engine.updateLocationFlow(newState)
    }

    suspend fun updateUnified911Flow(newState: Unified911FlowState): Result<EmergencySnapshot> = locked {
        engine.updateUnified911Flow(newState)
    }

    suspend fun updateEmergencyServiceFlow(newState: EmergencyServiceFlowState): Result<EmergencySnapshot> = locked {
        engine.updateEmergencyServiceFlow(newState)
    }

    suspend fun updateFamilyAlertFlow(newState: FamilyAlertFlowState): Result<EmergencySnapshot> = locked {
        engine.updateFamilyAlertFlow(newState)
    }

    suspend fun updateEmergencyCompanion(newState: EmergencyCompanionState): Result<EmergencySnapshot> = locked {
        engine.updateEmergencyCompanion(newState)
    }

    /**
     * The change lambda is not suspending, so the engine call finishes before the save starts. The
     * lock is held across both.
     */
    private suspend fun locked(
        change: () -> Result<EmergencySnapshot>,
    ): Result<EmergencySnapshot> = lock.withLock {
        persistIfSuccess(change())
    }

    private suspend fun persistIfSuccess(
        result: Result<EmergencySnapshot>,
    ): Result<EmergencySnapshot> {
        // On failure getOrNull gives null, and the original Result is returned as is. If save
        // throws, withLock releases the mutex and the exception propagates, while the engine keeps
        // its new state.
        val snapshot = result.getOrNull() ?: return result
        repository.save(
            snapshot.toEntity(
                emergencyEventId = emergencyEventId,
                updatedAtEpochMillis = nowEpochMillis(),
            ),
        )
        return result
    }

    companion object {
        suspend fun start(
            repository: EmergencyStateSnapshotRepository,
            emergencyEventId: String? = null,
            nowEpochMillis: () -> Long = System::currentTimeMillis,
        ): PersistedEmergencyStateMachine {
            val machine = PersistedEmergencyStateMachine(
                engine = EmergencyStateMachine(),
                repository = repository,
                emergencyEventId = emergencyEventId,
                nowEpochMillis = nowEpochMillis,
            )
            // The initial state is saved here so that restore can find it even before any
            // transition has run.
            repository.save(
                machine.snapshot.toEntity(
                    emergencyEventId = emergencyEventId,
                    updatedAtEpochMillis = nowEpochMillis(),
                ),
            )
            return machine
        }

        suspend fun restore(
            repository: EmergencyStateSnapshotRepository,
            nowEpochMillis: () -> Long = System::currentTimeMillis,
        ): PersistedEmergencyStateMachine? {
            // This returns null when the repository holds no current entity. The event id is then
            // taken from the stored entity, not from a parameter.
            val entity = repository.getCurrent() ?: return null
            return PersistedEmergencyStateMachine(
                engine = EmergencyStateMachine(entity.toSnapshot()),
                repository = repository,
                emergencyEventId = entity.emergencyEventId,
                nowEpochMillis = nowEpochMillis,
            )
        }
    }
}
