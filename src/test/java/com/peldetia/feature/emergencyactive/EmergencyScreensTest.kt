/*
 * Compose UI tests on MainActivity for the SOS kind choice and the active emergency screen. The
 * active screen is backed by a DefaultEmergencyController over an in-memory Room database. Each
 * test puts that controller into SOS, draws the screen with showActive, clicks through it, waits
 * with settle, and then reads the controller's snapshot to check the final state. The database and
 * controller are lazy, so they are only built once the rule's activity exists. The database is
 * closed after each test.
 */
package com.peldetia.feature.emergencyactive

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.Room
import com.peldetia.app.IntentNearbyServiceContactAction
import com.peldetia.app.MainActivity
import com.peldetia.app.navigation.toDeliveryStatus
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyScreensTest {
    /**
     * The rule launches MainActivity. Each test then replaces its content with setContent.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Main-thread queries are allowed because the tests read the controller's snapshot on the test
     * thread.
     */
    private val database by lazy {
        Room.inMemoryDatabaseBuilder(rule.activity, PeldetiaDatabase::class.java).allowMainThreadQueries().build()
    }
    private val controller by lazy {
        DefaultEmergencyController(rule.activity, RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao()))
    }

    @After fun close() = database.close()

    /**
     * Four rounds of a short sleep, a main-looper idle and a Compose idle wait, so that background
     * work can post back and the screen can recompose before the assertions.
     */
    private fun settle() = repeat(4) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    @Test fun sosChoicePicksTheKindThatStartsTheEmergency() {
        // chosen captures the kind passed to the first callback. attempts is passed as 0, and the
        // other callbacks do nothing.
        var chosen: IncidentType? = null
        var attempts = 0
        rule.activity.setContent {
            PeldetiaTheme { SosHelpChoiceScreen({ chosen = it }, attempts, {}, {}, {}, {}, {}) }
        }
        rule.onNodeWithText("Fire").performClick()
        assertEquals(IncidentType.FIRE, chosen)
        // With attempts at 0, the "couldn't start SOS" note is expected to be absent.
        rule.onNodeWithText("I couldn't start SOS", substring = true).assertDoesNotExist()
    }

    /** The active screen with two circle contacts: one text delivered, one still being sent. */
    private fun showActive(onSafe: () -> Unit = {}, onFalseAlarm: () -> Unit = {}) {
        val activity = rule.activity
        // With animations off the header's dot holds still, so the screen can go idle.
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val contacts = listOf(EmergencyContact("Ana", phoneNumber = "09171234567"), EmergencyContact("Ben", phoneNumber = "09181234567"))
        // The first number maps to Sent and the second to Sending. Only the first number is in the
        // set. The screen is expected to show these as "Delivered" and "Sending".
        val members = contacts.toDeliveryStatus(
            mapOf("09171234567" to NearbyAlertState.Sent, "09181234567" to NearbyAlertState.Sending),
            setOf("09171234567"),
        )
        // The Call button is expected to dial this station's number.
        val station = EmergencyServiceLookupResult("Demo Fire Station", null, "09175550000", 800.0)
        activity.setContent {
            PeldetiaTheme {
                EmergencyActiveScreen(
                    emergencyController = controller,
                    memberDeliveryStatus = members,
                    emergencyCompanionPhase = MutableStateFlow(VoicePipelinePhase.IDLE),
                    onMarkedSafe = onSafe,
                    onRetryEmergencyCall = {},
                    emergencyServiceResult = MutableStateFlow(listOf(station)),
                    nearbyLookupAvailable = true,
                    onOpenChat = {},
                    onCallService = { IntentNearbyServiceContactAction(activity).call(it) },
                    onTextService = {},
                    nearbyAlertStates = MutableStateFlow(emptyMap()),
                    helpKind = MutableStateFlow<IncidentType?>(IncidentType.FIRE),
                    onChooseHelpKind = {},
                    responders = MutableStateFlow(emptyList()),
                    userLocation = MutableStateFlow(null),
                    onSystemBack = null,
                    onFalseAlarm = onFalseAlarm,
                    textingAllowed = MutableStateFlow(true),
                    onAllowTexting = {},
                    onTurnOnLocation = {},
                )
            }
        }
        // Lets the controller's state and the screen load before any checks.
        settle()
    }

    @Test fun activeScreenShowsTheCircleAndEndsWithImSafe() {
        // The controller must already be in SOS before the screen is shown, or the end state
        // checked below has nothing to move from.
        runBlocking { controller.triggerSos() }
        var safe = 0
        showActive(onSafe = { safe++ })
        rule.onNodeWithText("SOS is on").assertExists()
        rule.onNodeWithText("Ana").performScrollTo()
        rule.onNodeWithText("Text message: Delivered").assertExists()
        rule.onNodeWithText("Text message: Sending").assertExists()

        // Registers an activity for ACTION_DIAL with tel: data, so the package manager can resolve
        // the dial intent.
        val dialer = ComponentName("org.example.dialer", "org.example.dialer.DialActivity")
        shadowOf(rule.activity.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(rule.activity.packageManager).addIntentFilterForActivity(
            dialer,
            IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") },
        )
        rule.onNodeWithText("Call").performScrollTo().performClick()
        // nextStartedActivity returns the intent started by the click. Its data must hold the
        // station's number.
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data!!.toString().contains("09175550000"))

        // After the click and settle, the callback must have run exactly once and the stored state
        // must be USER_MARKED_SAFE.
        rule.onNodeWithText("I'm safe").performScrollTo().performClick()
        settle()
        assertEquals(1, safe)
        assertEquals(EmergencyState.USER_MARKED_SAFE, runBlocking { controller.observeSnapshot().first()?.state })
    }

    @Test fun falseAlarmFlagsItThenEndsTheEmergency() {
        runBlocking { controller.triggerSos() }
        var flagged = false
        showActive(onFalseAlarm = { flagged = true })
        // A false alarm is expected to end in USER_MARKED_SAFE too, not in a state of its own.
        rule.onNodeWithText("False alarm").performScrollTo().performClick()
        settle()
        assertTrue(flagged)
        assertEquals(EmergencyState.USER_MARKED_SAFE, runBlocking { controller.observeSnapshot().first()?.state })
    }
}
