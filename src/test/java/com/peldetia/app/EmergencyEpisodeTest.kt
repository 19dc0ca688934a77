/*
 * Drives an EmergencyEpisode from SOS to the all-clear against an in-memory Room database,
 * Robolectric's SMS and notification shadows, and the Firestore behind the resolved backend. Each
 * test first calls startEpisode. It signs a user up, saves a profile with two contacts and a
 * station number, and builds the episode with a location client that returns the mutable fix. It
 * then starts the episode, records the help chosen and triggers SOS. The controller works on the
 * main looper, so onMain and settle pump that looper and poll until a condition holds. Tests then
 * fire carrier results, advance the looper clock or write to Firestore, and check the alerters'
 * state maps, the last text sent and the stored events.
 */
package com.peldetia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.emergency.EmergencyEventPublisher
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequestHistory
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.feature.emergencyactive.ResponderView
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** SOS to all-clear through the episode, the engine, Room, the SMS shadow and the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EmergencyEpisodeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests query repositories through runBlocking on the test thread, which Robolectric treats as
     * the main thread, so main-thread queries must be allowed.
     */
    private val database = Room.inMemoryDatabaseBuilder(app, PeldetiaDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The controller keeps its snapshots in the same database that the tests read back.
     */
    private val controller = DefaultEmergencyController(app, RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao()))
    private val events = RoomEmergencyEventRepository(database.emergencyEventDao())
    /**
     * The proxy client reads this field each time a location is requested, so setting it mid-test
     * changes only later attempts; null means no fix.
     */
    private var fix: Location? = null
    /**
     * Instances are cleared before resolving, so each test class instance gets its own backend;
     * the cast throws at construction if no backend is available.
     */
    private val backend = FirebaseApp.clearInstancesForTest().let { PeldetiaBackend.resolve(app) as PeldetiaBackend.Available }
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Set only by startEpisode, which every test must call before touching it.
     */
    private lateinit var episode: EmergencyEpisode

    /**
     * A null helpHeard means no help type was chosen before SOS; sms = false leaves SEND_SMS
     * ungranted; publisher replaces only the backend's event publisher.
     */
    private fun startEpisode(
        helpHeard: IncidentType? = null,
        sms: Boolean = true,
        publisher: EmergencyEventPublisher = backend.emergencyEventPublisher,
    ) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (sms) shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val profiles = RoomEmergencyProfileRepository(database.userDao())
        runBlocking {
            // Sign-up supplies the current user id that keys the saved profile.
            backend.authRepository.signUp("ana@example.com", "password1")
            profiles.saveProfile(
                backend.authRepository.currentUserId()!!,
                EmergencyProfile(name = "Ana Cruz", contacts = listOf(EmergencyContact("Ben", phoneNumber = BEN), EmergencyContact("Cara", phoneNumber = CARA))),
            )
        }
        val prefs = app.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)
        // commit writes synchronously, so the station number is stored before PeldetiaSettings and
        // the episode read these prefs.
        prefs.edit().putString("station_test_number", STATION).commit()
        // Every call on this dynamic proxy returns an already completed task holding whatever fix
        // holds at that moment.
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ ->
            Tasks.forResult(fix)
        } as FusedLocationProviderClient
        // Reports every permission as asked before.
        val checker = AndroidPermissionChecker(app, null, object : PermissionRequestHistory {
            override fun hasRequestedBefore(permission: String) = true
            override fun markRequested(permission: String) = Unit
        })
        // Shadows the field: the copy keeps every backend member except the publisher.
        val backend = backend.copy(emergencyEventPublisher = publisher)
        episode = EmergencyEpisode(app, controller, backend.authRepository, profiles, events, backend, PeldetiaSettings(prefs), checker, FusedLocationSource(client))
        episode.start()
        // The help choice is recorded before the trigger, so the SOS can act on it, as the police
        // test relies on.
        onMain { episode.sosHelpChosen(helpHeard) }
        onMain { controller.triggerSos() }
        // Every test begins only after both contacts and at least one station have a state,
        // whether the text was sent or refused.
        settle { episode.circleAlerter.states.value.size == 2 && episode.nearbyStationAlerter.states.value.isNotEmpty() }
    }

    /** Runs [action] on the main thread, as the screens do, and waits for it. */
    private fun onMain(action: suspend () -> Unit) {
        // MainScope dispatches on the main looper, so the job only advances while settle idles
        // that looper.
        val job = MainScope().launch { action() }
        settle { job.isCompleted }
    }

    /**
     * Up to 300 rounds of idling the looper, checking, then sleeping 10 ms, which gives work on
     * other threads time to finish; it throws if the condition never holds.
     */
    private fun settle(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("episode did not settle")
    }

    /** The carrier reports every text sent so far as sent. */
    private fun deliverTexts() {
        // Three passes, each listing the receivers afresh, so a receiver registered while an
        // earlier pass idled the looper also gets its result.
        repeat(3) {
            // Each pending text has a receiver whose first filter action carries this prefix; the
            // ordered broadcast starts with RESULT_OK as its result code.
            shadowOf(app).registeredReceivers.map { it.intentFilter.getAction(0) }
                .filter { it.startsWith("com.peldetia.app.NEARBY_STATION_SMS_SENT.") }
                .forEach { action ->
                    app.sendOrderedBroadcast(Intent(action).setPackage(app.packageName), null, null, null, Activity.RESULT_OK, null, null)
                }
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Pairs the destination of the last multipart text with its parts joined back into one body.
     */
    private fun lastText() = shadowOf(defaultSmsManager(app)).lastSentMultipartTextMessageParams.let { it.destinationAddress to it.parts.joinToString("") }

    @After fun close() = database.close()

    @Test fun sosTextsTheCircleAndThenTheLateFix() {
        startEpisode()
        assertEquals(setOf(BEN, CARA), episode.circleAlerter.states.value.keys)
        deliverTexts()
        assertEquals(setOf(NearbyAlertState.Sent), episode.circleAlerter.states.value.values.toSet())

        // The fix comes on the first late attempt, 10 s in.
        fix = Location("fused").apply { latitude = 14.5995; longitude = 120.9842 }
        // Moves the looper clock 10 s forward, so the delayed attempt runs and reads the fix just
        // set.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        // Both contacts get a location update.
        settle { episode.circleLocationUpdate.states.value.size == 2 }
        val (to, text) = lastText()
        assertTrue(to in setOf(BEN, CARA))
        assertEquals(locationTextForContact("Ana Cruz", 14.5995, 120.9842), text)
    }

    @Test fun textsRefusedForWantOfPermissionGoOutOnTheNextRetryTick() {
        startEpisode(sms = false)
        // Without SEND_SMS, both contacts are held as NoPermission instead of failing.
        assertEquals(setOf(NearbyAlertState.NoPermission), episode.circleAlerter.states.value.values.toSet())

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The 5 s step reaches the retry tick, which finds the permission now granted.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        // Sending, not Sent, because no carrier result is delivered in this test.
        settle { episode.circleAlerter.states.value.values.all { it == NearbyAlertState.Sending } }
        assertEquals(setOf(NearbyAlertState.Sending), episode.nearbyStationAlerter.states.value.values.toSet())
    }

    @Test fun aRefusedPublishIsReportedAsAFailedFamilyAlert() {
        val published = backend.emergencyEventPublisher
        // Delegation keeps every other publisher call; only publishActive fails.
        startEpisode(publisher = object : EmergencyEventPublisher by published {
            override suspend fun publishActive(eventId: String, userId: String, incidentType: String, createdAtEpochMillis: Long, ownerName: String?) =
                Result.failure<Unit>(IllegalStateException("offline"))
        })
        settle { runBlocking { controller.observeSnapshot().first() }?.familyAlertFlowState == FamilyAlertFlowState.DeliveryFailed }
    }

    @Test fun policeHeardBeforeSosTextsThePoliceStationAResponderLink() {
        startEpisode(IncidentType.POLICE)
        // Links are found by event id, so only this episode's link documents count.
        val links = runBlocking { firestore.collection("responderLinks").whereEqualTo("event_id", episode.currentEventId).get().await().documents }
        assertEquals(listOf("POLICE"), links.map { it.getString("station_kind") })
        assertEquals("Ana", links.single().getString("owner_first_name"))
        assertEquals(setOf("demo-police"), episode.nearbyStationAlerter.states.value.keys)
        // The station text carries the link built from the link document's id.
        assertEquals(STATION to stationLinkText(IncidentType.POLICE, "Ana", ResponderTracker.linkFor(links.single().id)), lastText())
    }

    @Test fun aStationRespondingIsAnnouncedAndTheStationsStillWaitingAreTold() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startEpisode()
        // Three stations get alerts when no help type was chosen.
        settle { episode.nearbyStationAlerter.states.value.size == 3 }
        val police = runBlocking { firestore.collection("responderLinks").whereEqualTo("station_kind", "POLICE").get().await() }.documents.single()
        // The merge changes only the status field and leaves the link's other fields as they are.
        runBlocking { police.reference.set(mapOf("status" to "RESPONDING"), SetOptions.merge()).await() }

        settle { episode.responderTracker.responders.value.any { it.status == ResponderView.Status.Responding } }
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Police says they're coming", shadowOf(notification).contentTitle)
        // The fire station and the hospital still at SENT each get an update with their own link.
        assertEquals(2, episode.nearbyStationAlerter.states.value.keys.count { it.startsWith("update:${police.id}:") })
    }

    @Test fun markingSafeTextsTheAllClearAndResolvesTheEvent() {
        startEpisode(IncidentType.POLICE)
        deliverTexts()
        val eventId = episode.currentEventId!!
        // Run on the main looper, as a tap on the screen would be.
        onMain { controller.markSafe() }
        settle { episode.circleAllClear.states.value.size == 2 }

        // The all-clear carries no location, since no fix was ever set.
        assertEquals(safeTextForContact("Ana Cruz", null), lastText().second)
        // The station that got the alert is told too, under its own key.
        assertTrue("safe:demo-police" in episode.nearbyStationAlerter.states.value)
        // The local event is resolved first; the remote document's status is polled separately
        // below.
        settle { runBlocking { events.getById(eventId)?.resolvedAtEpochMillis != null } }
        assertEquals("USER_MARKED_SAFE", runBlocking { events.getById(eventId) }!!.status)
        settle { runBlocking { firestore.collection("emergencyEvents").document(eventId).get().await().getString("status") } == "USER_MARKED_SAFE" }
        val link = runBlocking { firestore.collection("responderLinks").whereEqualTo("event_id", eventId).get().await() }.documents.single()
        // The responder link gets the event's final status too.
        assertEquals("USER_MARKED_SAFE", link.getString("event_status"))
    }

    @Test fun aFalseAlarmTextsTheFalseAlarmInstead() {
        startEpisode()
        deliverTexts()
        // Marking the false alarm before the safe tap is what switches the all-clear text.
        episode.markFalseAlarm()
        onMain { controller.markSafe() }
        settle { episode.circleAllClear.states.value.size == 2 }
        assertEquals(falseAlarmTextForContact("Ana Cruz"), lastText().second)
    }

    private companion object {
        const val BEN = "09171110001"
        const val CARA = "09171110002"
        const val STATION = "09170000000"
    }
}
