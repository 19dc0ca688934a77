/*
 * Builds the root Compose content for MainActivity. It installs three composition locals, then
 * hands the caller's repositories, coordinators, flows and callbacks to the class below. The
 * caller creates every dependency; this function reads two State values and passes the rest
 * straight through. Mascot preferences and the emergency snapshot are not passed to the body as
 * arguments, so code below can reach them only through the locals. Because their values are read
 * here, this content recomposes whenever either state changes.
 */
package com.peldetia.app

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
import com.peldetia.app.navigation.PeldetiaNavHost
import com.peldetia.app.screens.PermissionPrimerDialog
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.ai.AndroidNetworkStatus
import com.peldetia.core.ai.GeminiEndpoint
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.RevenueCatEntitlementRepository
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.notifications.FamilyAlertNotifier
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequester
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.places.EmergencyServiceFlowCoordinator
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.GeminiLiveVoice
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.LocalPeldetiaMascotPreferences
import com.peldetia.designsystem.components.LocalPeldetiaSpokenWords
import com.peldetia.designsystem.components.PeldetiaMascotPreferences
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.safetycircle.NearbyPlace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Stores none of its parameters, so its only logic is the local setup and the call that forwards
 * the rest. Several parameters share a type: the two NearbyStationAlerter values, the call and
 * text callbacks, and the start and cancel voice-turn callbacks. The compiler cannot catch two of
 * these being swapped.
 */
@Composable
@Suppress("UnusedPrivateProperty", "CyclomaticComplexMethod", "LongMethod")
internal fun MainActivityContent(
    activity: MainActivity,
    graph: AppGraph,
    emergencyServiceCoordinator: EmergencyServiceFlowCoordinator?,
    emergencyServiceResult: MutableStateFlow<List<EmergencyServiceLookupResult>>,
    emergencyController: DefaultEmergencyController,
    nearbyStationAlerter: NearbyStationAlerter,
    companionCoordinator: EmergencyCompanionCoordinator,
    conversationRepository: RoomConversationRepository,
    emergencyEventRepository: RoomEmergencyEventRepository,
    speechTranscriber: AndroidSpeechTranscriber,
    voiceActivationCoordinator: VoiceActivationCoordinator,
    liveVoice: GeminiLiveVoice?,
    profileRepository: RoomEmergencyProfileRepository,
    emergencySnapshot: State<EmergencySnapshot?>,
    locationRequester: PermissionRequester,
    circleContacts: MutableStateFlow<List<EmergencyContact>>,
    circleAlerter: NearbyStationAlerter,
    episode: EmergencyEpisode,
    backend: PeldetiaBackend,
    geminiEndpoint: GeminiEndpoint?,
    authRepository: AuthRepository,
    signInWithGoogle: suspend () -> AuthResult,
    responderTracker: ResponderTracker,
    showWelcome: Boolean,
    settings: PeldetiaSettings,
    permissionChecker: AndroidPermissionChecker,
    startVoiceTurn: () -> Unit,
    manualVoiceTurn: MutableStateFlow<Boolean>,
    cancelVoiceTurn: () -> Unit,
    payPalEntitlements: PayPalEntitlementRepository?,
    callNearbyService: (String) -> Unit,
    textNearbyService: (String) -> Unit,
    chosenHelpKind: MutableStateFlow<com.peldetia.core.emergencyengine.IncidentType?>,
    chooseHelpKind: (IncidentType) -> Unit,
    sosHelpChosen: suspend (com.peldetia.core.emergencyengine.IncidentType) -> Unit,
    allowTexting: () -> Unit,
    turnOnLocation: () -> Unit,
    deleteAccount: suspend () -> DeleteAccountOutcome,
    responderUserPoint: StateFlow<MapPoint?>,
    shareCurrentLocation: suspend () -> Boolean,
    findNearby: suspend (NearbyPlace) -> Boolean,
    safetyCircleRepository: SafetyCircleRepository?,
    peldetiaPlusPurchasable: Boolean,
    aiUnavailableNotice: MutableStateFlow<Boolean>,
    mascotPreferences: State<PeldetiaMascotPreferences>,
    showIntro: MutableState<Boolean>,
) {
    // Reading mascotPreferences.value and emergencySnapshot.value here subscribes this scope to
    // both states. The emergency flag is true only while the snapshot's state is in
    // EMERGENCY_IN_PROGRESS. With no snapshot, the state is null and the check becomes a
    // membership test for null. Spoken words come from the activity's speech output, not from a
    // parameter.
    CompositionLocalProvider(
        LocalPeldetiaMascotPreferences provides mascotPreferences.value,
        LocalPeldetiaSpokenWords provides activity.speechOutput.spokenWords,
        LocalPeldetiaEmergencyInProgress provides
            (emergencySnapshot.value?.state in EMERGENCY_IN_PROGRESS),
    ) {
    // Arguments are positional and follow the class constructor's own order, which differs from the
    // order declared here. When a parameter is added or moved, check both lists by hand. Every
    // parameter is passed except mascotPreferences and emergencySnapshot, which reach the body
    // only through the locals above.
    MainNavContent(activity, geminiEndpoint, graph, liveVoice, speechTranscriber, manualVoiceTurn, payPalEntitlements, authRepository, voiceActivationCoordinator, aiUnavailableNotice, backend, emergencyServiceResult, nearbyStationAlerter, chosenHelpKind, episode, responderTracker, circleAlerter, circleContacts, emergencyServiceCoordinator, emergencyController, companionCoordinator, signInWithGoogle, profileRepository, emergencyEventRepository, conversationRepository, locationRequester, showWelcome, settings, permissionChecker, startVoiceTurn, cancelVoiceTurn, callNearbyService, textNearbyService, chooseHelpKind, sosHelpChosen, allowTexting, turnOnLocation, deleteAccount, responderUserPoint, shareCurrentLocation, findNearby, safetyCircleRepository, peldetiaPlusPurchasable, showIntro)()
    }
}

// Builds the app's root Compose screen from objects the activity has already created. On each
// invoke it may show a permission primer, then passes everything to the navigation host in one
// positional argument list, then may draw the intro over it. Mutable flows reach the UI read-only
// through asStateFlow. Changes come back only through the lambdas, which write into the activity's
// flows, the settings or the repositories. Because it uses collectAsState, it must run inside a
// composition, which re-runs it whenever a collected flow changes.
/**
 * The constructor receives everything already built. The class itself creates only the combined
 * input-level flow, an AndroidNetworkStatus, a RevenueCat repository when payPalEntitlements is
 * null, and a FamilyAlertNotifier for each opened alert. The two NearbyStationAlerter instances
 * feed different arguments: nearbyStationAlerter gives only its states, while circleAlerter gives
 * both states and delivered.
 */
internal class MainNavContent(
    private val activity: MainActivity,
    private val geminiEndpoint: GeminiEndpoint?,
    private val graph: AppGraph,
    private val liveVoice: GeminiLiveVoice?,
    private val speechTranscriber: AndroidSpeechTranscriber,
    private val manualVoiceTurn: MutableStateFlow<Boolean>,
    private val payPalEntitlements: PayPalEntitlementRepository?,
    private val authRepository: AuthRepository,
    private val voiceActivationCoordinator: VoiceActivationCoordinator,
    private val aiUnavailableNotice: MutableStateFlow<Boolean>,
    private val backend: PeldetiaBackend,
    private val emergencyServiceResult: MutableStateFlow<List<EmergencyServiceLookupResult>>,
    private val nearbyStationAlerter: NearbyStationAlerter,
    private val chosenHelpKind: MutableStateFlow<IncidentType?>,
    private val episode: EmergencyEpisode,
    private val responderTracker: ResponderTracker,
    private val circleAlerter: NearbyStationAlerter,
    private val circleContacts: MutableStateFlow<List<EmergencyContact>>,
    private val emergencyServiceCoordinator: EmergencyServiceFlowCoordinator?,
    private val emergencyController: DefaultEmergencyController,
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val signInWithGoogle: suspend () -> AuthResult,
    private val profileRepository: RoomEmergencyProfileRepository,
    private val emergencyEventRepository: RoomEmergencyEventRepository,
    private val conversationRepository: RoomConversationRepository,
    private val locationRequester: PermissionRequester,
    private val showWelcome: Boolean,
    private val settings: PeldetiaSettings,
    private val permissionChecker: AndroidPermissionChecker,
    private val startVoiceTurn: () -> Unit,
    private val cancelVoiceTurn: () -> Unit,
    private val callNearbyService: (String) -> Unit,
    private val textNearbyService: (String) -> Unit,
    private val chooseHelpKind: (IncidentType) -> Unit,
    private val sosHelpChosen: suspend (IncidentType) -> Unit,
    private val allowTexting: () -> Unit,
    private val turnOnLocation: () -> Unit,
    private val deleteAccount: suspend () -> DeleteAccountOutcome,
    private val responderUserPoint: StateFlow<MapPoint?>,
    private val shareCurrentLocation: suspend () -> Boolean,
    private val findNearby: suspend (NearbyPlace) -> Boolean,
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val peldetiaPlusPurchasable: Boolean,
    private val showIntro: MutableState<Boolean>,
) {

    // As an operator, this lets the holder call the object like a composable function. The
    // combined flow, the network status and the fallback entitlement repository are remembered, so
    // a recomposition does not build them again.
    @Composable
    operator fun invoke() {
        // While this collected value is true, the dialog is part of this pass. Once it becomes
        // false, the next recomposition drops the dialog.
        val showPermissionPrimer by activity.permissionPrimer.collectAsState()
        // The first callback starts the startup permissions only if the activity has set
        // startStartupPermissions. If that is null, the tap does nothing. The second callback
        // closes the dialog by writing false back to the same flow that opened it.
        if (showPermissionPrimer) PermissionPrimerDialog(
            { activity.startStartupPermissions?.invoke() },
            { activity.permissionPrimer.value = false },
        )
        // With live voice, the meter follows the louder of the two inputs.
        val inputLevel = remember {
            liveVoice?.let { voice ->
                combine(speechTranscriber.inputLevel, voice.inputLevel) { transcriberLevel, voiceLevel ->
                    maxOf(transcriberLevel, voiceLevel)
                }.stateIn(activity.lifecycleScope, SharingStarted.Eagerly, 0f)
            } ?: speechTranscriber.inputLevel
        }
        val networkStatus = remember { AndroidNetworkStatus(activity.applicationContext) }
        val entitlements = remember {
            payPalEntitlements ?: RevenueCatEntitlementRepository("peldetia_plus") {
                // The RevenueCat repository is used only when payPalEntitlements is null. The user
                // id is passed as a lambda, so it is read when called rather than when the
                // repository is built.
                authRepository.currentUserId()
            }
        }
        // Arguments are positional, so their order must match the nav host's parameter list;
        // moving or inserting one shifts every later parameter. For inputLevel with live voice, a
        // transcriber level of 0.2 and a voice level of 0.6 give 0.6, and the combined flow starts
        // at 0f. Without live voice, the transcriber flow is passed unchanged.
        // The family emergency view repository is null for any other backend.
        PeldetiaNavHost(
            emergencyController,
            companionCoordinator,
            voiceActivationCoordinator.phase,
            aiUnavailableNotice.asStateFlow(),
            authRepository,
            signInWithGoogle,
            // Google sign-in needs a client id and an available backend.
            BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank() && backend is PeldetiaBackend.Available,
            profileRepository,
            emergencyEventRepository,
            conversationRepository,
            activity.locationPermissionState.asStateFlow(),
            { locationRequester.requestLocation() },
            activity::openAppSettings,
            rememberIsReduceMotionEnabled(),
            // Finishing the welcome marks it seen and offers the startup permissions.
            {
                // The flag is written before the permission offer runs. If that call throws, the
                // welcome is still recorded as completed.
                settings.welcomeCompleted = true
                activity.lifecycleScope.launch { offerStartupPermissions(activity, emergencyController) }
            },
            startVoiceTurn,
            geminiEndpoint != null,
            graph.dailyReplyLimit.remaining,
            graph.dailyReplyLimit::refresh,
            inputLevel,
            manualVoiceTurn.asStateFlow(),
            cancelVoiceTurn,
            {
                // The microphone check is a lambda, so the permission is read each time it is
                // called rather than fixed at composition. Only Granted yields true; any other
                // state yields false.
                permissionChecker.currentState(Manifest.permission.RECORD_AUDIO) ==
                    PermissionState.Granted
            },
            networkStatus,
            settings,
            graph.voiceIdController,
            BuildConfig.VERSION_NAME,
            entitlements,
            emergencyServiceResult.asStateFlow(),
            callNearbyService,
            textNearbyService,
            nearbyStationAlerter.states,
            chosenHelpKind.asStateFlow(),
            chooseHelpKind,
            sosHelpChosen,
            episode.markFalseAlarm,
            activity.smsAllowed.asStateFlow(),
            allowTexting,
            turnOnLocation,
            deleteAccount,
            activity.pendingInviteCode.asStateFlow(),
            { activity.pendingInviteCode.value = null },
            responderTracker.responders,
            responderUserPoint,
            circleAlerter.states,
            circleAlerter.delivered,
            circleContacts.asStateFlow(),
            shareCurrentLocation,
            findNearby,
            safetyCircleRepository,
            (backend as? PeldetiaBackend.Available)?.familyEmergencyViewRepository,
            activity.familyEmergencyEventId.asStateFlow(),
            { activity.familyEmergencyEventId.value = null },
            activity.familyAlertInbox.alerts(),
            // An opened family alert leaves the inbox and its notification is cancelled.
            { eventId ->
                activity.familyAlertInbox.remove(eventId)
                // The same eventId keys both the inbox entry and the notification. The inbox entry
                // is removed first, then a new notifier is built just to cancel the notification.
                FamilyAlertNotifier(activity).cancel(eventId)
            },
            emergencyServiceCoordinator != null,
            peldetiaPlusPurchasable,
            // A sign-in registers the push token again, as onCreate does.
            onSignedIn = { (backend as? PeldetiaBackend.Available)?.let { activity.lifecycleScope.launch { RegisterPushTokenAction(it.pushTokenRegistrar)() } } },
            showWelcome = showWelcome,
        )
        // Shown over the nav host until finished.
        if (showIntro.value) PeldetiaIntro({ showIntro.value = false })
    }
}
