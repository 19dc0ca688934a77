/*
 * Hosts the app's navigation graph and the app-wide flows and callbacks that decide which screen
 * shows. PeldetiaNavHost remembers shared state: the conversation recorder, saveable flags and
 * navigation lambdas. It runs effects that watch the emergency snapshot, pending family
 * emergencies, join invites and the back stack, and moves the NavController in response. It then
 * hands everything to PeldetiaNavGraph inside a SharedTransitionLayout. accessFor sorts the current
 * account into SignedOut, Unverified or Ready, and both the invite effect and the signed-out guard
 * depend on it. The smaller composables use produceState or lifecycle observers to load a safety
 * circle, family alert details, a profile name and the location switch.
 */
package com.peldetia.app.navigation

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.core.ai.NetworkStatus
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.core.data.repository.ConversationRepository
import com.peldetia.core.data.repository.EmergencyEventRepository
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.notifications.FamilyAlert
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaBackButton
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.LocalPeldetiaNavAnimation
import com.peldetia.designsystem.components.LocalPeldetiaSharedTransition
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.emergencyactive.ResponderView
import com.peldetia.feature.safetycircle.NearbyPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The number callEmergencyServices passes to onCallService.
 */
internal const val EMERGENCY_NUMBER = "911"

internal const val HANDS_FREE_TIP_DELAY_MILLIS = 1200L

internal const val SOS_STATE_READ_TIMEOUT_MILLIS = 1500L

// Whether Home has been shown since the app launched.
internal var homeShownSinceLaunch = false

// The states where an emergency is already running.
val EMERGENCY_IN_PROGRESS: Set<EmergencyState> =
    setOf(
        EmergencyState.EMERGENCY_DETECTED,
        EmergencyState.EMERGENCY_CONFIRMED,
        EmergencyState.EMERGENCY_ACTIVE,
    )

// Routes reachable without a finished account.
internal val OPEN_WITHOUT_ACCOUNT =
    setOf(
        PeldetiaDestination.Welcome.route,
        PeldetiaDestination.Onboarding.route,
        PeldetiaDestination.CreateAccount.route,
        PeldetiaDestination.Terms.route,
        PeldetiaDestination.Privacy.route,
        PeldetiaDestination.Cookies.route,
        PeldetiaDestination.SosChoice.route,
        PeldetiaDestination.JoinCircle.route,
        PeldetiaDestination.EmergencyActive.route,
        PeldetiaDestination.EmergencyCompanion.route,
    )

/**
 * A full-screen cream page with a back button above one line of taupe text. CircleLookup uses it
 * for every state other than a found circle.
 */
@Composable
internal fun CircleMessage(
    text: String,
    onBack: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(PeldetiaTheme.colors.cream)
                .statusBarsPadding()
                .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back button sits above the text, so the user can leave even while the lookup is
        // still running.
        PeldetiaBackButton(onBack)
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.body,
        )
    }
}

// The profile name of the signed-in account, or null when signed out or unavailable.
@Composable
internal fun rememberProfileName(
    authRepository: AuthRepository,
    profileRepository: EmergencyProfileRepository,
): String? {
    // No keys are given, so the lookup runs once when this enters composition. A sign-in that
    // happens later doesn't reload the name until the caller leaves and re-enters composition.
    val profileName by produceState<String?>(initialValue = null) {
        val uid = authRepository.currentUserId()
        if (uid == null) {
            value = null
            return@produceState
        }
        val loaded =
            try {
                // A getProfile failure yields null, so callers can't tell a failure from being
                // signed out or from a profile without a name.
                profileRepository.getProfile(uid)
            } catch (_: Throwable) {
                null
            }
        value = loaded?.name
    }
    return profileName
}

// Builds the navigation graph and keeps its app-wide inputs in the same composition.
@OptIn(ExperimentalSharedTransitionApi::class)
@Suppress("LongMethod")
@Composable
fun PeldetiaNavHost(
    emergencyController: EmergencyController,
    companionCoordinator: EmergencyCompanionCoordinator,
    voicePhase: StateFlow<VoicePipelinePhase>,
    voiceAiUnavailable: StateFlow<Boolean>,
    authRepository: AuthRepository,
    onGoogleSignIn: suspend () -> AuthResult,
    googleSignInAvailable: Boolean,
    profileRepository: EmergencyProfileRepository,
    emergencyEventRepository: EmergencyEventRepository,
    conversationRepository: ConversationRepository,
    locationPermissionState: StateFlow<PermissionState>,
    onRequestLocationPermission: () -> Unit,
    onOpenAppSettings: () -> Unit,
    reduceMotion: Boolean,
    onWelcomeCompleted: () -> Unit,
    onStartVoiceTurn: () -> Unit,
    companionAiAvailable: Boolean,
    smartRepliesLeft: StateFlow<Int?> = MutableStateFlow(null),
    refreshSmartReplies: () -> Unit = {},
    inputLevel: StateFlow<Float>,
    voiceTurnActive: StateFlow<Boolean>,
    onCancelVoiceTurn: () -> Unit,
    isMicPermitted: () -> Boolean,
    networkStatus: NetworkStatus,
    settings: PeldetiaSettings,
    voiceIdController: VoiceIdController,
    appVersionName: String,
    entitlementRepository: EntitlementRepository,
    emergencyServiceResult: StateFlow<List<EmergencyServiceLookupResult>>,
    onCallService: (String) -> Unit,
    onTextService: (String) -> Unit,
    nearbyAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    chosenHelpKind: StateFlow<IncidentType?>,
    onChooseHelpKind: (IncidentType) -> Unit,
    onSosHelpChosen: suspend (IncidentType) -> Unit,
    onFalseAlarm: () -> Unit = {},
    // Whether the companion may reach the internet for a reply.
    textingAllowed: StateFlow<Boolean> = MutableStateFlow(true),
    onAllowTexting: () -> Unit = {},
    onTurnOnLocation: () -> Unit = {},
    onDeleteAccount: suspend () -> DeleteAccountOutcome,
    pendingJoinInvite: StateFlow<String?> = MutableStateFlow(null),
    // Marks the pending invite as handled.
    onInviteHandled: () -> Unit = {},
    responders: StateFlow<List<ResponderView>> = MutableStateFlow(emptyList()),
    responderUserLocation: StateFlow<MapPoint?> = MutableStateFlow(null),
    circleAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    circleDelivered: StateFlow<Set<String>> = MutableStateFlow(emptySet()),
    circleContacts: StateFlow<List<EmergencyContact>>,
    onShareLocation: suspend () -> Boolean,
    onFindNearby: suspend (NearbyPlace) -> Boolean,
    safetyCircleRepository: SafetyCircleRepository? = null,
    familyEmergencyViewRepository: FamilyEmergencyViewRepository? = null,
    pendingFamilyEmergency: StateFlow<String?> = MutableStateFlow(null),
    // Consumes the pending family emergency once it has been opened.
    onFamilyEmergencyOpened: () -> Unit = {},
    familyAlerts: Flow<List<FamilyAlert>> = flowOf(emptyList()),
    onDismissFamilyAlert: (eventId: String) -> Unit = {},
    nearbyLookupAvailable: Boolean = false,
    peldetiaPlusPurchasable: Boolean = false,
    onSignedIn: () -> Unit = {},
    showWelcome: Boolean = false,
    navController: NavHostController = rememberNavController(),
) {
    // The scope is tied to PeldetiaNavHost's composition, so SOS navigation and onSosHelpChosen calls
    // launched from it are cancelled when the host leaves composition.
    val scope = rememberCoroutineScope()

    // One conversation recorder for the whole graph, so every screen writes to the same active conversation.
    val conversationRecorder = remember(conversationRepository) { ConversationRecorder(conversationRepository) }
    // Resets the recorder and the companion coordinator in one call, so callers passed this lambda
    // can't start one without the other.
    val startNewConversation: () -> Unit = {
        conversationRecorder.startNew()
        companionCoordinator.startNewConversation()
    }

    // Remembered without keys so the same flow object is kept, and the effect below, which is
    // keyed on it, isn't restarted on every recomposition.
    val emergencySnapshots = remember { emergencyController.observeSnapshot() }
    // Follows the emergency state on the main thread.
    LaunchedEffect(emergencySnapshots, navController) {
        // Example: an emergency that is already active when the app starts, or that becomes active
        // later, opens EmergencyActive over whatever the graph started on. The collection runs on
        // Main because NavController is meant to be used from the main thread.
        withContext(Dispatchers.Main) {
            observeEmergencyStates(emergencySnapshots, navController)
        }
    }

    // Open a pending family emergency over Home.
    val openedFamilyEmergency by pendingFamilyEmergency.collectAsState()
    // Null means nothing is pending. The effect restarts whenever the pending id changes, so each
    // new id is handled once here and then reported through onFamilyEmergencyOpened.
    LaunchedEffect(openedFamilyEmergency) {
        openedFamilyEmergency ?: return@LaunchedEffect
        // Back to Home; if Home isn't on the stack, rebuild the stack with Home alone.
        if (!navController.popBackStack(PeldetiaDestination.Home.route, inclusive = false)) {
            navController.navigate(PeldetiaDestination.Home.route) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
        onFamilyEmergencyOpened()
    }

    // Starts from an empty list so the graph has a value before familyAlerts first emits.
    val familyAlertList = familyAlerts.collectAsState(initial = emptyList())

    // A join invite
    val joinInviteCode by pendingJoinInvite.collectAsState()
    val currentBackStack by navController.currentBackStackEntryAsState()
    // Used as an effect key so the invite check below runs again after every navigation.
    val currentRoute = currentBackStack?.destination?.route
    // Because the route is a key as well as the code, an invite that arrives on a blocked screen
    // waits and is retried each time the user navigates. Example: a code arriving during
    // CreateAccount does nothing. After verification, landing on Home with accessFor returning
    // Ready navigates to JoinCircle.routeFor(code). A signed-in but unverified user on Home stays
    // put.
    LaunchedEffect(joinInviteCode, currentRoute) {
        val code = joinInviteCode ?: return@LaunchedEffect
        val route = currentBackStack?.destination?.route ?: return@LaunchedEffect
        // Already on it.
        if (route == PeldetiaDestination.JoinCircle.route) return@LaunchedEffect
        // Flows that must not be interrupted by the invite.
        val startedAccount =
            route in
                setOf(
                    PeldetiaDestination.CreateAccount.route,
                    PeldetiaDestination.VerifyEmail.route,
                    PeldetiaDestination.Onboarding.route,
                )
        // An emergency in progress or an open SOS help choice also keeps the invite waiting.
        val mustFinishFirst = route == PeldetiaDestination.EmergencyActive.route
        val choosingHelp = route == PeldetiaDestination.SosChoice.route
        // Only from Home with a ready account, or from Welcome.
        val ready = route == PeldetiaDestination.Home.route && accessFor(authRepository) == Access.Ready
        if (
            !startedAccount &&
            !mustFinishFirst &&
            !choosingHelp &&
            (ready || route == PeldetiaDestination.Welcome.route)
        ) {
            // launchSingleTop keeps a repeated run from stacking another JoinCircle on top. The
            // invite isn't cleared here; onInviteHandled is passed down to the graph for that.
            navController.navigate(PeldetiaDestination.JoinCircle.routeFor(code)) {
                launchSingleTop = true
            }
        }
    }

    val openListening: () -> Unit = {
        navController.navigate(PeldetiaDestination.Listening.route) { launchSingleTop = true }
    }
    val openChat: () -> Unit = {
        navController.navigate(PeldetiaDestination.EmergencyCompanion.route) { launchSingleTop = true }
    }
    // The sign-in check runs at tap time rather than being remembered, so a sign-in or sign-out
    // takes effect on the next tap.
    val openProfile: () -> Unit = {
        // Signed-in users get their profile, everyone else the account screen.
        val route =
            if (authRepository.currentUserId() != null) PeldetiaDestination.EmergencyProfile.route
            else PeldetiaDestination.CreateAccount.route
        navController.navigate(route)
    }
    // rememberSaveable keeps these two flags through configuration changes and process recreation.
    // They are passed down as MutableState so the screens in the graph read and write the same
    // values.
    val loggingIntoExistingAccount = rememberSaveable { mutableStateOf(false) }
    val celebrateSafeOnHome = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so this counter goes back to 0 whenever the host is recreated, unlike the
    // two saveable flags above.
    val sosChoiceAttempt = remember { mutableStateOf(0) }
    val openSafetyCircle: () -> Unit = {
        navController.navigate(PeldetiaDestination.SafetyCircle.route) { launchSingleTop = true }
    }
    val openSettings: () -> Unit = {
        navController.navigate(PeldetiaDestination.Settings.route) { launchSingleTop = true }
    }
    // popBackStack(route, false) returns to an existing entry and drops everything above it. A new
    // entry is pushed only when none exists. The Profile tab opens Settings.
    val circleSubpageTabs: (PeldetiaTab) -> Unit = { tab ->
        when (tab) {
            PeldetiaTab.Home ->
                if (!navController.popBackStack(PeldetiaDestination.Home.route, false)) {
                    navController.navigate(PeldetiaDestination.Home.route)
                }

            PeldetiaTab.Chat -> openChat()

            // The circle lives on one screen; every entry to it shares the
            // same instance, so a gesture-return can't stack circles.
            PeldetiaTab.Circle ->
                if (!navController.popBackStack(PeldetiaDestination.SafetyCircle.route, false)) {
                    openSafetyCircle()
                }

            PeldetiaTab.Profile -> openSettings()
        }
    }
    // SOS opens the emergency flow: the active emergency if one is underway, else the help choice.
    val openSos: () -> Unit =
        {
            scope.launch {
                // The navigation runs on Main inside a launched coroutine, so openSos can be
                // called from any handler and returns before the navigation happens.
                checkEmergencyInProgress(emergencySnapshots, navController)
            }
        }
    // onSosHelpChosen is suspending, so each choice runs in its own coroutine on scope, and two
    // quick choices start two calls. startSos records the kind, triggers the emergency and opens
    // the active screen, or dials 911 when the start fails.
    val startSos: (IncidentType) -> Unit =
        { type ->
            scope.launch {
                startSos(onSosHelpChosen, type, emergencyController, navController, onCallService, sosChoiceAttempt)
            }
        }
    // Sends signed-out users back to Welcome, and unverified ones to VerifyEmail, from routes
    // that need an account.
    LaunchedEffect(navController) {
        // Runs for every new back stack entry, and entries without a route are ignored. Example: a
        // signed-out user reaching Settings is sent to Welcome with the whole stack cleared, while
        // one reaching SosChoice stays.
        withContext(Dispatchers.Main) {
            watchBackStack(authRepository, navController)
        }
    }
    // Fixes the dialed number so screens only need a no-argument callback to call emergency
    // services.
    val callEmergencyServices: () -> Unit = { onCallService(EMERGENCY_NUMBER) }
    // The transition set is remembered with the system reduce-motion setting as its key, so it is
    // rebuilt only when that setting flips.
    val isReduceMotion = rememberIsReduceMotionEnabled()
    val transitions = remember(isReduceMotion) { PeldetiaNavTransitions(isReduceMotion) }
    SharedTransitionLayout {
        // Exposes the shared-transition scope to every screen through LocalPeldetiaSharedTransition,
        // so elements can morph between destinations without the scope being passed as a
        // parameter.
        CompositionLocalProvider(LocalPeldetiaSharedTransition provides this@SharedTransitionLayout) {
            PeldetiaNavGraph(
                navController = navController,
                authRepository = authRepository,
                transitions = transitions,
                onWelcomeCompleted = onWelcomeCompleted,
                loggingIntoExistingAccount = loggingIntoExistingAccount,
                openSos = openSos,
                profileRepository = profileRepository,
                locationPermissionState = locationPermissionState,
                conversationRepository = conversationRepository,
                settings = settings,
                familyAlertList = familyAlertList,
                celebrateSafeOnHome = celebrateSafeOnHome,
                isMicPermitted = isMicPermitted,
                entitlementRepository = entitlementRepository,
                openChat = openChat,
                voicePhase = voicePhase,
                voiceAiUnavailable = voiceAiUnavailable,
                openListening = openListening,
                openSafetyCircle = openSafetyCircle,
                openSettings = openSettings,
                safetyCircleRepository = safetyCircleRepository,
                voiceIdController = voiceIdController,
                familyEmergencyViewRepository = familyEmergencyViewRepository,
                onDismissFamilyAlert = onDismissFamilyAlert,
                callEmergencyServices = callEmergencyServices,
                onTurnOnLocation = onTurnOnLocation,
                onOpenAppSettings = onOpenAppSettings,
                onRequestLocationPermission = onRequestLocationPermission,
                onShareLocation = onShareLocation,
                emergencySnapshots = emergencySnapshots,
                startSos = startSos,
                companionCoordinator = companionCoordinator,
                circleContacts = circleContacts,
                circleAlertStates = circleAlertStates,
                circleDelivered = circleDelivered,
                emergencyController = emergencyController,
                scope = scope,
                emergencyServiceResult = emergencyServiceResult,
                nearbyLookupAvailable = nearbyLookupAvailable,
                onCallService = onCallService,
                onTextService = onTextService,
                nearbyAlertStates = nearbyAlertStates,
                chosenHelpKind = chosenHelpKind,
                onChooseHelpKind = onChooseHelpKind,
                responders = responders,
                responderUserLocation = responderUserLocation,
                onFalseAlarm = onFalseAlarm,
                textingAllowed = textingAllowed,
                onAllowTexting = onAllowTexting,
                refreshSmartReplies = refreshSmartReplies,
                smartRepliesLeft = smartRepliesLeft,
                companionAiAvailable = companionAiAvailable,
                conversationRecorder = conversationRecorder,
                startNewConversation = startNewConversation,
                voiceTurnActive = voiceTurnActive,
                inputLevel = inputLevel,
                onStartVoiceTurn = onStartVoiceTurn,
                onCancelVoiceTurn = onCancelVoiceTurn,
                networkStatus = networkStatus,
                openProfile = openProfile,
                emergencyEventRepository = emergencyEventRepository,
                onDeleteAccount = onDeleteAccount,
                appVersionName = appVersionName,
                circleSubpageTabs = circleSubpageTabs,
                onInviteHandled = onInviteHandled,
                onFindNearby = onFindNearby,
                peldetiaPlusPurchasable = peldetiaPlusPurchasable,
                onGoogleSignIn = onGoogleSignIn,
                googleSignInAvailable = googleSignInAvailable,
                sosChoiceAttempt = sosChoiceAttempt,
                onSignedIn = onSignedIn,
                showWelcome = showWelcome,
            )
        }
    }
}

// What the signed-in state allows.
fun accessFor(auth: AuthRepository): Access =
    when {
        // Order matters: the email-verification check runs only for a signed-in user. Example: no
        // user id gives SignedOut; a user whose email isn't verified gives Unverified; anyone else
        // gives Ready.
        auth.currentUserId() == null -> Access.SignedOut
        !auth.currentUserEmailVerified() -> Access.Unverified
        else -> Access.Ready
    }

// A graph destination that exposes its animation scope to the screen.
internal fun NavGraphBuilder.screen(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    morphFrom: String? = null,
    morphWhen: () -> Boolean = { true },
    revealFromSos: Boolean = false,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) {
    // Wraps composable and provides the destination's AnimatedContentScope through
    // LocalPeldetiaNavAnimation. Screen content can then tie its own animations to the navigation
    // transition without taking the scope as a parameter.
    composable(route, arguments) { entry ->
        CompositionLocalProvider(LocalPeldetiaNavAnimation provides this) {
            PeldetiaNavHostScreenContent(morphFrom, revealFromSos, morphWhen, content, this, entry)()
        }
    }
}

/**
 * Suspends the caller until block has finished on the main dispatcher.
 */
internal suspend fun onMainThread(block: () -> Unit) {
    withContext(Dispatchers.Main) { block() }
}

// Whether the phone's location switch is on, re-read every time the app resumes.
@Composable
internal fun rememberPhoneLocationSwitchOn(): Boolean {
    // The flag starts at true, so callers assume location is on until the first read says
    // otherwise.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val flag = remember { mutableStateOf(true) }
    DisposableEffect(lifecycle) {
        fun read() {
            val manager = context.getSystemService(LocationManager::class.java)
            // Falls back to true when no LocationManager is available.
            flag.value = manager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: true
        }
        // Read once on entry, and again on every ON_RESUME, because the switch can be changed in
        // system settings while the app is in the background. The effect is keyed on the
        // lifecycle, so a new owner gets its own observer and the old one is removed on dispose.
        read()
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) read()
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return flag.value
}

// Goes back, or to Home when there is nothing to go back to.
internal fun NavController.backOrHome() {
    // With no previous entry the current screen is the only one, so popping would empty the stack.
    // Home is pushed on top of it instead.
    if (previousBackStackEntry != null) {
        popBackStack()
    } else {
        navigate(PeldetiaDestination.Home.route)
    }
}
