/*
 * Builds the root Compose content for MainActivity. It installs three composition locals, then
 * hands the caller's repositories, coordinators, flows and callbacks to MainActivityBody. The
 * caller creates every dependency; this function reads two State values and passes the rest
 * straight through. Mascot preferences and the emergency snapshot are not passed to the body as
 * arguments, so code below can reach them only through the locals. Because their values are read
 * here, this content recomposes whenever either state changes.
 */
package com.peldetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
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
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequester
import com.peldetia.core.places.EmergencyServiceFlowCoordinator
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.GeminiLiveVoice
import com.peldetia.core.voice.VoiceActivationCoordinator
import com.peldetia.designsystem.components.PeldetiaMascotPreferences
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.LocalPeldetiaMascotPreferences
import com.peldetia.designsystem.components.LocalPeldetiaSpokenWords
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.safetycircle.NearbyPlace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
    emergencyServiceCoordinator: EmergencyServiceFlowCoordinator,
    emergencyServiceResult: MutableStateFlow<List<EmergencyServiceLookupResult>>,
    emergencyController: DefaultEmergencyController,
    nearbyStationAlerter: NearbyStationAlerter,
    companionCoordinator: EmergencyCompanionCoordinator,
    conversationRepository: RoomConversationRepository,
    emergencyEventRepository: RoomEmergencyEventRepository,
    speechTranscriber: AndroidSpeechTranscriber,
    voiceActivationCoordinator: VoiceActivationCoordinator,
    liveVoice: GeminiLiveVoice,
    profileRepository: RoomEmergencyProfileRepository,
    emergencySnapshot: State<EmergencySnapshot?>,
    locationRequester: PermissionRequester,
    circleContacts: MutableStateFlow<List<EmergencyContact>>,
    circleAlerter: NearbyStationAlerter,
    episode: EmergencyEpisode,
    backend: PeldetiaBackend,
    geminiEndpoint: GeminiEndpoint,
    authRepository: AuthRepository,
    signInWithGoogle: suspend () -> AuthResult,
    responderTracker: ResponderTracker,
    showWelcome: Boolean,
    settings: PeldetiaSettings,
    permissionChecker: AndroidPermissionChecker,
    startVoiceTurn: () -> Unit,
    manualVoiceTurn: MutableStateFlow<Boolean>,
    cancelVoiceTurn: () -> Unit,
    payPalEntitlements: PayPalEntitlementRepository,
    callNearbyService: (String?) -> Unit,
    textNearbyService: (String?) -> Unit,
    chosenHelpKind: MutableStateFlow<com.peldetia.core.emergencyengine.IncidentType?>,
    chooseHelpKind: (IncidentType) -> Unit,
    sosHelpChosen: suspend (com.peldetia.core.emergencyengine.IncidentType) -> Unit,
    allowTexting: () -> Unit,
    turnOnLocation: () -> Unit,
    deleteAccount: suspend () -> DeleteAccountOutcome,
    responderUserPoint: StateFlow<MapPoint?>,
    shareCurrentLocation: suspend () -> Boolean,
    findNearby: suspend (NearbyPlace) -> Boolean,
    safetyCircleRepository: SafetyCircleRepository,
    peldetiaPlusPurchasable: Boolean,
    aiUnavailableNotice: MutableStateFlow<Boolean>,
    mascotPreferences: State<PeldetiaMascotPreferences?>,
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
    // Arguments are positional and follow MainActivityBody's own order, which differs from the
    // order declared here. When a parameter is added or moved, check both lists by hand. Every
    // parameter is passed except mascotPreferences and emergencySnapshot, which reach the body
    // only through the locals above.
    MainActivityBody(activity, geminiEndpoint, graph, liveVoice, speechTranscriber, manualVoiceTurn, payPalEntitlements, authRepository, voiceActivationCoordinator, aiUnavailableNotice, backend, emergencyServiceResult, nearbyStationAlerter, chosenHelpKind, episode, responderTracker, circleAlerter, circleContacts, emergencyServiceCoordinator, emergencyController, companionCoordinator, signInWithGoogle, profileRepository, emergencyEventRepository, conversationRepository, locationRequester, showWelcome, settings, permissionChecker, startVoiceTurn, cancelVoiceTurn, callNearbyService, textNearbyService, chooseHelpKind, sosHelpChosen, allowTexting, turnOnLocation, deleteAccount, responderUserPoint, shareCurrentLocation, findNearby, safetyCircleRepository, peldetiaPlusPurchasable, showIntro)
    }
}
