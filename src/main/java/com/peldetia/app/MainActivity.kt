package com.peldetia.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.core.ai.AndroidNetworkStatus
import com.peldetia.core.ai.DailyLimitedCompanionResponseProvider
import com.peldetia.core.ai.GeminiCompanionResponseProvider
import com.peldetia.core.ai.GeminiEndpoint
import com.peldetia.core.ai.GeminiIntentProvider
import com.peldetia.core.ai.HttpGeminiContentGenerator
import com.peldetia.core.ai.HttpGeminiTextGenerator
import com.peldetia.core.ai.KeywordFallbackIntentProvider
import com.peldetia.core.ai.NullIntentProvider
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.configureRevenueCat
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.notifications.FamilyAlertInbox
import com.peldetia.core.notifications.FamilyAlertNotifier
import com.peldetia.core.notifications.FamilyAlertTapToken
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequester
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.permissions.locationState
import com.peldetia.core.voice.AndroidSpeechOutput
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.GeminiLiveVoice
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.TimingSpeechTranscriber
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.core.voice.VoiceCaptureCoordinator
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Logcat tag for the reasons a Google sign-in fails.
// Read it with `adb logcat -s PeldetiaGoogleSignIn`.
internal const val GOOGLE_SIGN_IN_TAG = "PeldetiaGoogleSignIn"

// What the permission primer's Continue asks for, one prompt after another.
private val STARTUP_PERMISSIONS = listOf(
    Manifest.permission.SEND_SMS,
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.RECORD_AUDIO,
)

/** The app's one activity: it builds the root content and hands the shared graph down. */
class MainActivity : ComponentActivity() {
    /** True while the start-up permission primer shows. */
    val permissionPrimer = MutableStateFlow(false)

    /** Asks for the start-up permissions; set once the requester exists. */
    var startStartupPermissions: (() -> Unit)? = null

    val locationPermissionState = MutableStateFlow<PermissionState>(PermissionState.NotRequested)

    /** Whether texts may be sent (SEND_SMS granted). */
    val smsAllowed = MutableStateFlow(false)

    /** The code of an invite link this activity was opened with, until the graph handles it. */
    val pendingInviteCode = MutableStateFlow<String?>(null)

    /** The emergency of a tapped family alert, until the graph opens it. */
    val familyEmergencyEventId = MutableStateFlow<String?>(null)

    val familyAlertInbox by lazy { FamilyAlertInbox(this) }

    lateinit var speechOutput: AndroidSpeechOutput
        private set

    private lateinit var locationRequester: PermissionRequester

    // Start-up permissions still to ask for; each answer asks for the next.
    private val startupQueue = ArrayDeque<String>()

    // The manual voice turn in flight, so Cancel can stop it.
    private var voiceTurn: Job? = null

    fun requestLocationPermission() {
        locationRequester.requestLocation()
    }

    fun openAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = AppGraph.get(this)
        val settings = graph.settings
        val emergencyController = graph.emergencyController
        val authRepository = graph.authRepository
        val episode = graph.episode
        val backend = graph.backend
        val available = backend as? PeldetiaBackend.Available
        val permissionChecker = AndroidPermissionChecker(this, this, graph.permissionHistory)
        locationRequester = PermissionRequester(this, graph.permissionHistory, permissionChecker) { permission, state ->
            when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> locationPermissionState.value = state
                Manifest.permission.SEND_SMS -> smsAllowed.value = state == PermissionState.Granted
            }
            startupQueue.removeFirstOrNull()?.let(locationRequester::request)
        }
        // Read on every resume, so a grant made in Android's settings shows on return.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                locationPermissionState.value = permissionChecker.locationState()
                smsAllowed.value = permissionChecker.currentState(Manifest.permission.SEND_SMS) == PermissionState.Granted
            }
        }
        startStartupPermissions = {
            permissionPrimer.value = false
            startupQueue.clear()
            startupQueue.addAll(STARTUP_PERMISSIONS.filter { permissionChecker.currentState(it) != PermissionState.Granted })
            startupQueue.removeFirstOrNull()?.let(locationRequester::request)
        }
        handleIntent(intent)

        // Gemini straight with a key, else through the app's AI worker with the user's ID token.
        val geminiEndpoint = GeminiEndpoint.direct(BuildConfig.GEMINI_API_KEY)
            ?: GeminiEndpoint.worker(BuildConfig.PELDETIA_AI_URL) { geminiEndpointToken(authRepository) }
        val liveVoice = geminiEndpoint?.let { GeminiLiveVoice(it) }
        val speechTranscriber = AndroidSpeechTranscriber(this)
        speechOutput = AndroidSpeechOutput(this)
        val timedSpeechOutput = TimingSpeechOutput(speechOutput)
        val networkStatus = AndroidNetworkStatus(this)
        val manualVoiceTurn = MutableStateFlow(false)
        val aiUnavailableNotice = MutableStateFlow(false)
        val reporter = VoiceReporter(episode.incident, emergencyController, episode.chosenHelpKind, episode.chooseHelpKind)
        val voiceActivationCoordinator = VoiceActivationCoordinator(
            VoiceCaptureCoordinator(TimingSpeechTranscriber(speechTranscriber), permissionChecker),
            KeywordFallbackIntentProvider(
                geminiEndpoint?.let { GeminiIntentProvider(HttpGeminiContentGenerator(it)) } ?: NullIntentProvider(),
                NetworkOnlineCheck(networkStatus),
            ),
            reporter,
        )
        val underway: suspend () -> com.peldetia.core.emergencyengine.IncidentType? =
            { emergencyIncidentType(emergencyController, episode.incident) }
        val companionCoordinator = EmergencyCompanionCoordinator(
            geminiEndpoint?.let {
                DailyLimitedCompanionResponseProvider(
                    GeminiCompanionResponseProvider(HttpGeminiTextGenerator(it), underway),
                    graph.dailyReplyLimit,
                    underway,
                )
            } ?: OfflineResponseProvider(underway),
            MainSnapshotProvider(emergencyController),
            CompanionNearbyLookup(NearbyPlacesLookup(this)),
            CompanionOnlineCheck(networkStatus),
            CompanionRecordReply(graph.dailyReplyLimit),
            CompanionSpeakerJudge(graph.voiceIdController),
            liveVoice,
            speechTranscriber,
            timedSpeechOutput,
            reporter,
        )
        // The circle pages need the backend's repository; only accounts have a local fallback.
        val safetyCircleRepository: SafetyCircleRepository? = available?.safetyCircleRepository
        // Peldetia+ is bought through the PayPal checkout when its URL is set and the backend is up.
        val payPalEntitlements = if (safetyCircleRepository == null) null else BuildConfig.PELDETIA_PLUS_CHECKOUT_URL.takeIf { it.isNotBlank() }?.let { url ->
            PayPalEntitlementRepository(
                url,
                safetyCircleRepository,
                { payPalIdToken(authRepository) },
                currentUserId = { authRepository.currentUserId() },
            )
        }
        // RevenueCat serves Peldetia+ only in a build that carries its key.
        if (BuildConfig.REVENUECAT_API_KEY.isNotBlank()) configureRevenueCat(this, BuildConfig.REVENUECAT_API_KEY, authRepository.currentUserId())
        val conversationRepository = RoomConversationRepository(graph.database.conversationDao())

        // Push token, update check, check-in reminder, battery log and the wake-phrase loop.
        available?.let { lifecycleScope.launch { RegisterPushTokenAction(it.pushTokenRegistrar)() } }
        UpdateNotifier.schedule(this)
        CheckInReminder.reschedule(this)
        lifecycleScope.launch { logBatteryLevels() }
        lifecycleScope.launch {
            watchVoiceActivation(
                permissionChecker, manualVoiceTurn, settings, voiceActivationCoordinator, aiUnavailableNotice, timedSpeechOutput,
            )
        }

        val content = MainActivityOnCreateContent(
            launchedFromIcon = intent?.action == Intent.ACTION_MAIN,
            settings = settings,
            emergencyController = emergencyController,
            activity = this,
            geminiEndpoint = geminiEndpoint,
            graph = graph,
            liveVoice = liveVoice,
            speechTranscriber = speechTranscriber,
            manualVoiceTurn = manualVoiceTurn,
            payPalEntitlements = payPalEntitlements,
            authRepository = authRepository,
            voiceActivationCoordinator = voiceActivationCoordinator,
            aiUnavailableNotice = aiUnavailableNotice,
            backend = backend,
            emergencyServiceResult = episode.emergencyServiceResult,
            nearbyStationAlerter = episode.nearbyStationAlerter,
            chosenHelpKind = episode.chosenHelpKind,
            episode = episode,
            responderTracker = episode.responderTracker,
            circleAlerter = episode.circleAlerter,
            circleContacts = episode.circleContacts,
            emergencyServiceCoordinator = episode.emergencyServiceCoordinator,
            companionCoordinator = companionCoordinator,
            signInWithGoogle = { signInWithGoogle(CredentialManager.create(this), this, authRepository) },
            profileRepository = graph.profileRepository,
            emergencyEventRepository = graph.emergencyEventRepository,
            conversationRepository = conversationRepository,
            locationRequester = locationRequester,
            showWelcome = !settings.welcomeCompleted,
            permissionChecker = permissionChecker,
            startVoiceTurn = {
                manualVoiceTurn.value = true
                voiceTurn = lifecycleScope.launch { runVoiceTurn(companionCoordinator, manualVoiceTurn) }
            },
            cancelVoiceTurn = { voiceTurn?.cancel() },
            callNearbyService = episode.callNearbyService,
            textNearbyService = episode.textNearbyService,
            chooseHelpKind = episode.chooseHelpKind,
            sosHelpChosen = episode.sosHelpChosen,
            allowTexting = { locationRequester.request(Manifest.permission.SEND_SMS) },
            turnOnLocation = {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            deleteAccount = {
                available?.accountDeletion?.let { deleteAccount(payPalEntitlements, it, emergencyController) }
                    ?: DeleteAccountOutcome.Failed
            },
            responderUserPoint = episode.responderUserPoint,
            shareCurrentLocation = { shareCurrentLocation(this, permissionChecker, episode.fusedLocationSource) },
            findNearby = { findNearbyPlace(it, permissionChecker, IntentNearbyHelpMapAction(this), episode.fusedLocationSource) },
            safetyCircleRepository = safetyCircleRepository,
            peldetiaPlusPurchasable = payPalEntitlements != null,
        )
        setContent { content() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // An invite link gives its code; a family alert tap gives its emergency when the tap token is ours.
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val link = intent.data
        if (intent.action == Intent.ACTION_VIEW && link != null && link.host == "circle.example") {
            link.lastPathSegment?.let { pendingInviteCode.value = it }
        }
        val eventId = intent.getStringExtra(FamilyAlertNotifier.EXTRA_EMERGENCY_EVENT_ID) ?: return
        if (!FamilyAlertTapToken.matches(this, intent.getStringExtra(FamilyAlertNotifier.EXTRA_TAP_TOKEN))) return
        familyAlertInbox.add(eventId, intent.getStringExtra(FamilyAlertNotifier.EXTRA_OWNER_NAME))
        familyEmergencyEventId.value = eventId
    }
}
