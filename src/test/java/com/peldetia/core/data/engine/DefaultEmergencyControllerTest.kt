/*
 * Drives DefaultEmergencyController against a Room-backed snapshot repository and Robolectric's
 * shadow application, covering the SOS, mark-safe, voice-intent, recovery and call-retry paths.
 * Each controller() call builds a new controller over the same database, so a second instance sees
 * only the state that survived in the stored snapshot. Started and stopped services and started
 * activities are read back from the shadow application's queues.
 */
package com.peldetia.core.data.engine

import android.app.Application
import android.content.Intent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import com.peldetia.core.emergencyengine.Unified911FlowState
import com.peldetia.core.uistate.SosResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultEmergencyControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Main-thread queries are allowed because Robolectric runs the test body on the main looper
     * thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(app, PeldetiaDatabase::class.java).allowMainThreadQueries().build()

    private fun controller() =
        DefaultEmergencyController(app, RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao()))

    /**
     * The incident is fixed to FIRE with a default confidence of 0.9, so only the emergency flag
     * and the confidence vary between cases.
     */
    private fun intent(emergency: Boolean, confidence: Float = 0.9f) =
        StructuredEmergencyIntent(emergency, IncidentType.FIRE, confidence, "may sunog", false)

    @After
    fun close() = database.close()

    @Test
    fun sosActivatesAndSurvivesANewController() = runBlocking {
        assertEquals(SosResult.Activated(EmergencyState.EMERGENCY_ACTIVE), controller().triggerSos())
        // Triggering SOS is expected to start EmergencyForegroundService as well as move the state
        // to EMERGENCY_ACTIVE.
        assertEquals(EmergencyForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A new controller knows of the emergency only through the persisted snapshot.
        val restarted = controller()
        assertEquals(EmergencyState.EMERGENCY_ACTIVE, restarted.observeSnapshot().first()?.state)
        // The restored controller refuses a second SOS with AlreadyInProgress instead of starting
        // over.
        assertEquals(SosResult.AlreadyInProgress(EmergencyState.EMERGENCY_ACTIVE), restarted.triggerSos())
    }

    @Test
    fun markSafeEndsTheEmergencyAndSosCanStartAnother() = runBlocking {
        val controller = controller()
        controller.triggerSos()
        assertEquals(EmergencyState.USER_MARKED_SAFE, controller.markSafe().getOrThrow().state)
        // Marking safe stops the same foreground service that SOS started.
        assertEquals(EmergencyForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // A second mark-safe fails because the emergency is already over.
        assertTrue(controller.markSafe().isFailure)
        assertEquals(EmergencyState.USER_MARKED_SAFE, controller().observeSnapshot().first()?.state)
        // USER_MARKED_SAFE does not block a new SOS, which goes straight back to EMERGENCY_ACTIVE.
        assertEquals(SosResult.Activated(EmergencyState.EMERGENCY_ACTIVE), controller.triggerSos())
    }

    @Test
    fun voiceIntentActivatesOnlyAnEmergency() = runBlocking {
        val controller = controller()
        val unsure = intent(emergency = true, confidence = 0.2f)
        // An intent flagged as an emergency but with only 0.2 confidence still asks for
        // clarification and returns the same intent.
        assertEquals(VoiceIntentResult.NeedsClarification(unsure), controller.submitVoiceIntent(unsure))
        assertTrue(controller.submitVoiceIntent(intent(emergency = false)) is VoiceIntentResult.NeedsClarification)
        // takeIf turns IDLE into null, so the check passes whether the snapshot is missing or sits
        // at IDLE.
        assertEquals(null, controller.observeSnapshot().first()?.state?.takeIf { it != EmergencyState.IDLE })

        assertEquals(VoiceIntentResult.Activated(EmergencyState.EMERGENCY_ACTIVE), controller.submitVoiceIntent(intent(true)))
        assertEquals(VoiceIntentResult.AlreadyInProgress(EmergencyState.EMERGENCY_ACTIVE), controller.submitVoiceIntent(intent(true)))
    }

    @Test
    fun interruptedActivationIsFinishedByTheNextController() = runBlocking {
        val repository = RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao())
        // Only detectEmergency runs, so the stored emergency is left partway, before confirmation
        // and activation.
        PersistedEmergencyStateMachine.start(repository).detectEmergency()
        // A new controller completes the remaining steps up to EMERGENCY_ACTIVE.
        assertEquals(EmergencyState.EMERGENCY_ACTIVE, controller().finishInterruptedActivation().getOrThrow().state)
        // Yet another controller reads that completed state from the database.
        assertEquals(EmergencyState.EMERGENCY_ACTIVE, controller().observeSnapshot().first()?.state)
    }

    @Test
    fun retryCallDials911DuringAnEmergency() = runBlocking {
        val controller = controller()
        controller.triggerSos()
        // During an active emergency, retryCall sets the 911 flow to Dialing.
        assertEquals(Unified911FlowState.Dialing, controller.retryCall().getOrThrow().unified911FlowState)
        val dial = shadowOf(app).nextStartedActivity
        // The dialer opens with ACTION_DIAL and the number filled in; it does not place the call
        // itself.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:911", dial.dataString)
    }
}
