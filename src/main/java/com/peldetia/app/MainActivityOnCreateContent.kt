/*
 * Bundles every collaborator and callback it is given and, when invoked inside a composition,
 * turns them into the root UI. That UI is a themed, full-screen surface that first shows a brand
 * intro and then passes everything on to MainActivityContent. The class holds no mutable state of its own.
 * The only state lives in the composition: the intro flag, the collected mascot settings and the
 * latest emergency snapshot. Callers build it once with all dependencies and then call the
 * instance like a function from composable code.
 */
package com.peldetia.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.core.ai.GeminiEndpoint
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequester
import com.peldetia.core.places.EmergencyServiceFlowCoordinator
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.GeminiLiveVoice
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.safetycircle.NearbyPlace

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Almost every constructor parameter is passed straight through to MainActivityContent under the
 * same name. launchedFromIcon only seeds the intro flag. Two parameters share
 * the NearbyStationAlerter type, so swapping nearbyStationAlerter and circleAlerter at the call
 * site would still compile, and their order has to be kept by hand.
 */
internal class MainActivityOnCreateContent(
    private val launchedFromIcon: Boolean,
    private val settings: PeldetiaSettings,
    private val emergencyController: DefaultEmergencyController,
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
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val signInWithGoogle: suspend () -> AuthResult,
    private val profileRepository: RoomEmergencyProfileRepository,
    private val emergencyEventRepository: RoomEmergencyEventRepository,
    private val conversationRepository: RoomConversationRepository,
    private val locationRequester: PermissionRequester,
    private val showWelcome: Boolean,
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
) {
    // Because this is an operator invoke, an instance is called as content() from composable code.
    // It must run inside a composition, since it uses remember, rememberSaveable and
    // collectAsState.
    @Composable
    operator fun invoke() {
        // The intro is shown only when the app was opened from the launcher icon.
        val showIntro = rememberSaveable { mutableStateOf(launchedFromIcon) }
        // collectAsState on the mascot StateFlow starts from that flow's current value, so no
        // initial value is supplied. Each new value recomposes this function and, with it,
        // MainActivityContent.
        val mascotPreferences = settings.mascot.collectAsState()
        // remember keeps the flow from observeSnapshot the same across recompositions. Without it,
        // every recomposition would create and subscribe to a fresh flow. The value stays null
        // until the first snapshot is emitted, so MainActivityContent has to cope with a missing snapshot,
        // for example on the first frame after launch.
        val emergencySnapshot = remember { emergencyController.observeSnapshot() }.collectAsState(initial = null)

        // The theme wraps both branches, so the intro and the main app read the same colours and
        // typography.
        PeldetiaTheme {
            // The Surface fills the window and gives the themed background behind whichever branch
            // is shown.
            Surface(Modifier.fillMaxSize()) {
                // Only one branch is composed at a time. While showIntro is true, MainActivityContent is not
                // composed at all, so none of its effects start until the intro completes.
                if (showIntro.value) {
                    // onComplete sets the saved flag to false, and the recomposition that follows
                    // switches to the app branch. rememberSaveable keeps the flag across
                    // configuration changes such as rotation, so a finished intro is not replayed.
                    PeldetiaIntro(onDone = { showIntro.value = false })
                } else {
                    // The mascot preferences and the emergency snapshot are the only values
                    // resolved here. They reach MainActivityContent as states kept current by
                    // recomposition, while every other argument is forwarded exactly as received.
                    MainActivityContent(
                        activity = activity,
                        mascotPreferences = mascotPreferences,
                        emergencySnapshot = emergencySnapshot,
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
                        emergencyServiceResult = emergencyServiceResult,
                        nearbyStationAlerter = nearbyStationAlerter,
                        chosenHelpKind = chosenHelpKind,
                        episode = episode,
                        responderTracker = responderTracker,
                        circleAlerter = circleAlerter,
                        circleContacts = circleContacts,
                        emergencyServiceCoordinator = emergencyServiceCoordinator,
                        emergencyController = emergencyController,
                        companionCoordinator = companionCoordinator,
                        signInWithGoogle = signInWithGoogle,
                        profileRepository = profileRepository,
                        emergencyEventRepository = emergencyEventRepository,
                        conversationRepository = conversationRepository,
                        locationRequester = locationRequester,
                        showWelcome = showWelcome,
                        settings = settings,
                        permissionChecker = permissionChecker,
                        startVoiceTurn = startVoiceTurn,
                        cancelVoiceTurn = cancelVoiceTurn,
                        callNearbyService = callNearbyService,
                        textNearbyService = textNearbyService,
                        chooseHelpKind = chooseHelpKind,
                        sosHelpChosen = sosHelpChosen,
                        allowTexting = allowTexting,
                        turnOnLocation = turnOnLocation,
                        deleteAccount = deleteAccount,
                        responderUserPoint = responderUserPoint,
                        shareCurrentLocation = shareCurrentLocation,
                        findNearby = findNearby,
                        safetyCircleRepository = safetyCircleRepository,
                        peldetiaPlusPurchasable = peldetiaPlusPurchasable,
                        showIntro = showIntro,
                    )
                }
            }
        }
    }
}
