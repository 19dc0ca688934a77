/*
 * Runs the voice path from a recognizer result to an active emergency. The Android speech
 * transcriber, wrapped by TimingSpeechTranscriber, feeds VoiceCaptureCoordinator. A keyword
 * fallback intent provider reads the text, and VoiceReporter acts on DefaultEmergencyController,
 * which keeps snapshots in an in-memory Room database. watchVoiceActivation runs on the main
 * dispatcher with the wake phrase enabled. The test hands a result to Robolectric's shadow
 * recognizer, then idles the main looper until the stored snapshot reaches EMERGENCY_ACTIVE. The
 * incident type held by EpisodeIncidentType is checked last.
 */
package com.peldetia.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.ai.AndroidNetworkStatus
import com.peldetia.core.ai.KeywordFallbackIntentProvider
import com.peldetia.core.ai.NullIntentProvider
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.SharedPrefsPermissionRequestHistory
import com.peldetia.core.voice.AndroidSpeechOutput
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.TimingSpeechTranscriber
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.core.voice.VoiceCaptureCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceWatchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun wakePhraseWithoutEndpointStartsAnEmergency() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The snapshot is polled from the test thread, which under Robolectric is the main thread,
        // so main-thread queries must be allowed.
        val database = Room.inMemoryDatabaseBuilder(app, PeldetiaDatabase::class.java).allowMainThreadQueries().build()
        val controller = DefaultEmergencyController(app, RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao()))
        val incident = EpisodeIncidentType()
        val settings = PeldetiaSettings(app.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE))
        // The wake phrase is switched on before the watcher is launched below.
        settings.setWakePhraseEnabled(true)
        val permissions = AndroidPermissionChecker(app, activity = null, history = SharedPrefsPermissionRequestHistory(app))
        val voice = VoiceActivationCoordinator(
            VoiceCaptureCoordinator(TimingSpeechTranscriber(AndroidSpeechTranscriber(app)), permissions),
            KeywordFallbackIntentProvider(NullIntentProvider(), isOnline = NetworkOnlineCheck(AndroidNetworkStatus(app))),
            VoiceReporter(incident, controller, MutableStateFlow(null)) {},
        )
        val watch = CoroutineScope(Dispatchers.Main).launch {
            watchVoiceActivation(permissions, MutableStateFlow(false), settings, voice, MutableStateFlow(false), TimingSpeechOutput(AndroidSpeechOutput(app)))
        }
        // One idle lets the launched coroutine run on the main looper, so that a recognizer exists
        // for the shadow call below.
        shadowOf(Looper.getMainLooper()).idle()
        val heard = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Peldetia, tulong, may sunog"))
        }
        // The result reaches the recognizer's listener as if speech had been recognized.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        val looper = shadowOf(Looper.getMainLooper())
        // The work spread over coroutines posts to the main looper. The loop therefore idles it
        // and sleeps 5 ms between reads until the snapshot's state is EMERGENCY_ACTIVE.
        while (runBlocking { controller.observeSnapshot().first()?.state } != EmergencyState.EMERGENCY_ACTIVE) {
            looper.idle()
            Thread.sleep(5)
        }
        // The watcher is cancelled before the database is closed.
        watch.cancel()
        database.close()
        assertEquals(IncidentType.POLICE, incident.current)
    }
}
