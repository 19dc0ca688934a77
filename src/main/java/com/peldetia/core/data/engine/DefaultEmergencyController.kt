/*
 * The app's one emergency controller. It runs the emergency engine through
 * PersistedEmergencyStateMachine, so every change is stored in the snapshot repository and a new
 * controller on the same database carries on where the last one stopped; observers read the
 * stored snapshot. SOS and an emergency voice intent walk a new engine through detection,
 * confirmation and activation, and then open the dialer on 911; the episode pieces report
 * the state of each flow. The foreground service runs while an emergency is in progress.
 */
package com.peldetia.core.data.engine

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.peldetia.core.data.repository.EmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.EmergencyStateMachine
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import com.peldetia.core.emergencyengine.Unified911FlowState
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.core.uistate.SosResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultEmergencyController(
    context: Context,
    private val repository: EmergencyStateSnapshotRepository,
) : EmergencyController {
    private val app = context.applicationContext

    /**
     * Held across each call, so the three steps of an activation and the lazy restore below are
     * never interleaved with another call.
     */
    private val lock = Mutex()

    /** Restored from the repository on first use. */
    private var machine: PersistedEmergencyStateMachine? = null

    override fun observeSnapshot(): Flow<EmergencySnapshot?> =
        repository.observeCurrent().map { entity -> entity?.toSnapshot() }

    /**
     * A failed activation throws, so the caller can fall back to dialing 911 itself; an SOS that
     * activates an emergency then runs the call sequence of retryCall once.
     */
    override suspend fun triggerSos(): SosResult = lock.withLock {
        val state = engine().snapshot.state
        if (state in EmergencyStateMachine.IN_PROGRESS) SosResult.AlreadyInProgress(state) else SosResult.Activated(activate())
    }.also { if (it is SosResult.Activated) retryCall() }

    override suspend fun markSafe(): Result<EmergencySnapshot> = lock.withLock {
        engine().markUserSafe().onSuccess { EmergencyForegroundService.stop(app) }
    }

    /** Opens the dialer on 911 again and records whether it could be opened. */
    override suspend fun retryCall(): Result<EmergencySnapshot> = lock.withLock {
        val dialed = runCatching {
            app.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:911")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        engine().updateUnified911Flow(if (dialed) Unified911FlowState.Dialing else Unified911FlowState.Failed)
    }

    suspend fun reportLocationFlow(state: LocationFlowState): Result<EmergencySnapshot> =
        lock.withLock { engine().updateLocationFlow(state) }

    suspend fun reportEmergencyServiceFlow(state: EmergencyServiceFlowState): Result<EmergencySnapshot> =
        lock.withLock { engine().updateEmergencyServiceFlow(state) }

    suspend fun reportFamilyAlertFlow(state: FamilyAlertFlowState): Result<EmergencySnapshot> =
        lock.withLock { engine().updateFamilyAlertFlow(state) }

    /**
     * Completes an activation that a process restart cut off between detection and activation,
     * and brings the foreground service back for an emergency still in progress.
     */
    suspend fun finishInterruptedActivation(): Result<EmergencySnapshot> = lock.withLock {
        val engine = engine()
        val result = when (engine.snapshot.state) {
            EmergencyState.EMERGENCY_DETECTED -> engine.confirmEmergency().mapCatching { engine.activateEmergency().getOrThrow() }
            EmergencyState.EMERGENCY_CONFIRMED -> engine.activateEmergency()
            else -> Result.success(engine.snapshot)
        }
        if (engine.snapshot.state in EmergencyStateMachine.IN_PROGRESS) EmergencyForegroundService.start(app)
        result
    }

    /**
     * An intent that is not an emergency, or one the provider is unsure of, is sent back for
     * clarification; otherwise it activates an emergency unless one is already in progress, and an
     * activation then runs the call sequence of retryCall once.
     */
    suspend fun submitVoiceIntent(intent: StructuredEmergencyIntent): VoiceIntentResult = lock.withLock {
        if (!intent.emergency || intent.confidence < MIN_VOICE_CONFIDENCE) return@withLock VoiceIntentResult.NeedsClarification(intent)
        val state = engine().snapshot.state
        if (state in EmergencyStateMachine.IN_PROGRESS) VoiceIntentResult.AlreadyInProgress(state) else VoiceIntentResult.Activated(activate())
    }.also { if (it is VoiceIntentResult.Activated) retryCall() }

    private suspend fun engine(): PersistedEmergencyStateMachine =
        machine ?: (PersistedEmergencyStateMachine.restore(repository) ?: PersistedEmergencyStateMachine.start(repository))
            .also { machine = it }

    /**
     * Detects, confirms and activates. An engine whose last emergency has ended is replaced by a
     * new one first, since detection only starts from IDLE. Any refused step throws.
     */
    private suspend fun activate(): EmergencyState {
        var engine = engine()
        if (engine.snapshot.state != EmergencyState.IDLE) {
            engine = PersistedEmergencyStateMachine.start(repository).also { machine = it }
        }
        engine.detectEmergency().getOrThrow()
        engine.confirmEmergency().getOrThrow()
        val state = engine.activateEmergency().getOrThrow().state
        EmergencyForegroundService.start(app)
        return state
    }

    private companion object {
        /** Below this the voice provider is taken as unsure. */
        const val MIN_VOICE_CONFIDENCE = 0.5f
    }
}
