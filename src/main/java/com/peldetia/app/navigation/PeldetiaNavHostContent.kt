/*
 * Builds the app's whole navigation graph: one composable picks a start destination from the
 * account's access state, registers every destination in a NavHost, and wires each screen's
 * callbacks to the shared NavHostController. Most callbacks follow the same two-step pattern:
 * first run a caller-supplied callback (openSos, openChat, openSettings, openSafetyCircle,
 * openListening, openProfile), then navigate, so the callback always runs before the new
 * destination is pushed. State crosses screens only through objects passed in:
 * loggingIntoExistingAccount is written by the welcome and invite screens and read by account
 * entry, sosChoiceAttempt is bumped when SOS choice is left without activating, and
 * celebrateSafeOnHome is shown on Home and handed to the emergency presentation model. Leaving a
 * screen is mostly popBackStack, while SOS activation and voice retries rewrite the back stack
 * with popUpTo.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument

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
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.notifications.FamilyAlert
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.components.PeldetiaSharedOrigin
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.emergencyactive.ResponderView
import com.peldetia.feature.safetycircle.NearbyPlace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. The MutableState parameters belong to the caller and are only written
 * from here, so their values outlive this composable. Reading a State's .value inside a
 * destination lambda, as Home and SOS choice do, subscribes that destination to the state, so it
 * recomposes whenever the caller changes it.
 */
@Composable
private fun PeldetiaNavHostContent(
    navController: NavHostController,
    authRepository: AuthRepository,
    transitions: PeldetiaNavTransitions,
    onWelcomeCompleted: () -> Unit,
    loggingIntoExistingAccount: MutableState<Boolean>,
    openSos: () -> Unit,
    profileRepository: EmergencyProfileRepository,
    locationPermissionState: StateFlow<PermissionState>,
    conversationRepository: ConversationRepository,
    settings: PeldetiaSettings,
    familyAlertList: State<List<FamilyAlert>>,
    celebrateSafeOnHome: MutableState<Boolean>,
    isMicPermitted: () -> Boolean,
    entitlementRepository: EntitlementRepository,
    openChat: () -> Unit,
    voicePhase: StateFlow<VoicePipelinePhase>,
    voiceAiUnavailable: StateFlow<Boolean>,
    openListening: () -> Unit,
    openSafetyCircle: () -> Unit,
    openSettings: () -> Unit,
    safetyCircleRepository: SafetyCircleRepository,
    voiceIdController: VoiceIdController,
    familyEmergencyViewRepository: FamilyEmergencyViewRepository,
    onDismissFamilyAlert: (String) -> Unit,
    callEmergencyServices: () -> Unit,
    onTurnOnLocation: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onShareLocation: suspend () -> Boolean,
    emergencySnapshots: Flow<EmergencySnapshot>,
    startSos: (IncidentType) -> Unit,
    companionCoordinator: EmergencyCompanionCoordinator,
    circleContacts: StateFlow<List<EmergencyContact>>,
    circleAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    circleDelivered: StateFlow<Set<String>>,
    emergencyController: EmergencyController,
    scope: CoroutineScope,
    emergencyServiceResult: StateFlow<List<EmergencyServiceLookupResult>>,
    nearbyLookupAvailable: Boolean,
    onCallService: (String) -> Unit,
    onTextService: (String) -> Unit,
    nearbyAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    chosenHelpKind: StateFlow<IncidentType>,
    onChooseHelpKind: (IncidentType) -> Unit,
    responders: StateFlow<List<ResponderView>>,
    responderUserLocation: StateFlow<MapPoint>,
    onFalseAlarm: () -> Unit,
    textingAllowed: StateFlow<Boolean>,
    onAllowTexting: () -> Unit,
    refreshSmartReplies: () -> Unit,
    smartRepliesLeft: StateFlow<Int>,
    companionAiAvailable: Boolean,
    conversationRecorder: ConversationRecorder,
    startNewConversation: () -> Unit,
    voiceTurnActive: StateFlow<Boolean>,
    inputLevel: StateFlow<Float>,
    onStartVoiceTurn: () -> Unit,
    onCancelVoiceTurn: () -> Unit,
    networkStatus: NetworkStatus,
    openProfile: () -> Unit,
    emergencyEventRepository: EmergencyEventRepository,
    onDeleteAccount: suspend () -> DeleteAccountOutcome,
    appVersionName: String,
    circleSubpageTabs: (PeldetiaTab) -> Unit,
    onInviteHandled: () -> Unit,
    onFindNearby: suspend (NearbyPlace) -> Boolean,
    peldetiaPlusPurchasable: Boolean,
    onGoogleSignIn: suspend () -> AuthResult,
    googleSignInAvailable: Boolean,
    sosChoiceAttempt: MutableState<Int>,
) {
    // Reads the access state each time this composable runs. A signed-out user starts on Welcome,
    // a signed-in but unverified one on VerifyEmail, and only a Ready account goes straight to
    // Home. The when is used as an expression without else, so it must cover every Access value
    // and a new value cannot compile until it gets a branch here.
    val startDestination = when (authRepository.accessFor()) {
        Access.SignedOut -> PeldetiaDestination.Welcome.route
        Access.Unverified -> PeldetiaDestination.VerifyEmail.route
        Access.Ready -> PeldetiaDestination.Home.route
    }
    // The four transition lambdas apply to every destination in the graph: forward navigation uses
    // enter and exit, and popping uses popEnter and popExit.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = transitions.enter,
        exitTransition = transitions.exit,
        popEnterTransition = transitions.popEnter,
        popExitTransition = transitions.popExit,
    ) {
        // Welcome — start destination while signed out.
        screen(PeldetiaDestination.Welcome.route) {
            // Both account buttons call onWelcomeCompleted and then open Onboarding. They differ
            // only in the loggingIntoExistingAccount value, which is set before navigating so that
            // account entry, reached later through Onboarding, reads the value chosen here. Help
            // now skips account setup and pushes SOS choice on top of Welcome.
            WelcomeRoute(
                onCreateAccount = {
                    onWelcomeCompleted()
                    loggingIntoExistingAccount.value = false
                    navController.navigate(PeldetiaDestination.Onboarding.route)
                },
                onAlreadyUse = {
                    onWelcomeCompleted()
                    loggingIntoExistingAccount.value = true
                    navController.navigate(PeldetiaDestination.Onboarding.route)
                },
                onHelpNow = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) }
            )
        }

        // Home — start destination once the account is signed in and verified.
        screen(
            PeldetiaDestination.Home.route,
        ) {
            // familyAlertList and celebrateSafeOnHome are passed by value, so Home recomposes when
            // the caller updates either one. isMicPermitted is passed as the function, not its
            // result, so Home can ask again at any time. Settings, free safety tools and identity
            // proof all land on Settings, but only the first two run openSettings before
            // navigating. The voice check-in builds its Listening route with the HomePressAndHold
            // launch value.
            HomeRoute(
                authRepository = authRepository,
                profileRepository = profileRepository,
                locationPermissionState = locationPermissionState,
                conversationRepository = conversationRepository,
                settings = settings,
                onHelpNow = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
                familyAlerts = familyAlertList.value,
                celebrateSafe = celebrateSafeOnHome.value,
                isMicPermitted = isMicPermitted,
                entitlementRepository = entitlementRepository,
                onOpenChatHistory = { openChat(); navController.navigate(PeldetiaDestination.Conversations.route) },
                onLeadConversation = { openChat(); navController.navigate(PeldetiaDestination.EmergencyCompanion.route) },
                voicePhase = voicePhase,
                voiceAiUnavailable = voiceAiUnavailable,
                onVoiceCheckIn = {
                    openListening()
                    navController.navigate(
                        PeldetiaDestination.listeningRoute(VoiceLaunch.HomePressAndHold.route),
                    )
                },
                onAddFamily = { openSafetyCircle(); navController.navigate(PeldetiaDestination.SafetyCircle.route) },
                onOpenSettings = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onManageSafetyToolsFree = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onOpenEmergencyProfile = { navController.navigate(PeldetiaDestination.EmergencyProfile.route) },
                onOpenUpgrade = { navController.navigate(PeldetiaDestination.Paywall.route) },
                onCompleteIdentityProofFree = { navController.navigate(PeldetiaDestination.Settings.route) },
                onTurnOnLocation = onTurnOnLocation,
                onOpenAppSettings = onOpenAppSettings,
                onRequestLocationPermission = onRequestLocationPermission,
                onShareLocation = onShareLocation,
                safetyCircleRepository = safetyCircleRepository,
                voiceIdController = voiceIdController,
                familyEmergencyViewRepository = familyEmergencyViewRepository,
                onDismissFamilyAlert = onDismissFamilyAlert,
                callEmergencyServices = callEmergencyServices,
            )
        }

        // SOS choice — full screen.
        screen(
            PeldetiaDestination.SosChoice.route,
            fullScreen = true,
        ) {
            // openAttempt is the current sosChoiceAttempt count. Cancel and chat history both
            // increment it before leaving, so the next visit receives a higher number: 0 on the
            // first open, 1 after one cancel, 2 after a cancel and then a chat-history exit.
            // Activating does not change the count. Reading .value here also makes this screen
            // recompose when the count changes.
            SosChoiceRoute(
                emergencySnapshots = emergencySnapshots,
                onCancel = {
                    sosChoiceAttempt.value++
                    navController.popBackStack()
                },
                onActivate = { type ->
                    startSos(type)
                    navController.navigate(PeldetiaDestination.EmergencyCompanion.route) {
                        // startSos has already run when this executes. Everything above Home,
                        // including this choice screen, is cleared before the companion is pushed.
                        // For example, the stack Home → SosChoice becomes Home →
                        // EmergencyCompanion, so Back from the companion returns to Home rather
                        // than to the choice screen.
                        popUpTo(PeldetiaDestination.Home.route) { inclusive = false }
                        // If EmergencyCompanion is already on top after the pop, it is reused
                        // instead of a second copy being pushed.
                        launchSingleTop = true
                    }
                },
                onOpenChatHistory = {
                    sosChoiceAttempt.value++
                    openChat()
                    navController.navigate(PeldetiaDestination.Conversations.route)
                },
                openAttempt = sosChoiceAttempt.value,
            )
        }

        // Active emergency flow.
        screen(PeldetiaDestination.EmergencyActive.route) {
            // The presentation model is rebuilt inline each time this destination composes, from
            // the shared flows and callbacks. It receives the celebrateSafeOnHome MutableState
            // itself rather than its value, so it works on the same flag that Home reads. Close,
            // quick exit and back to check-in all just pop this screen, while the hospital action
            // opens the conversation list after openChat.
            EmergencyActiveRoute(
                presentationModel = emergencyPresentationModel(
                    coordinator = companionCoordinator,
                    authRepository = authRepository,
                    circleContacts = circleContacts,
                    circleAlertStates = circleAlertStates,
                    circleDelivered = circleDelivered,
                    emergencyController = emergencyController,
                    celebrateOnSafe = celebrateSafeOnHome,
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
                    onTurnOnLocation = onTurnOnLocation,
                    onClose = { navController.popBackStack() },
                    onOpenHospital = { openChat(); navController.navigate(PeldetiaDestination.Conversations.route) },
                ),
                onOpenCompanion = {
                    openChat()
                    navController.navigate(PeldetiaDestination.EmergencyCompanion.route)
                },
                onQuickExitComplete = { navController.popBackStack() },
                onBackToCheckIn = { navController.popBackStack() },
            )
        }

        // Emergency companion chat.
        screen(PeldetiaDestination.EmergencyCompanion.route) {
            // Uses the same companionCoordinator instance as the conversation list and the voice
            // screens. Changing the spoken reply opens Listening with the CompanionChange launch
            // value. The emergency-services button runs openSos and pushes SOS choice, so a call
            // to services still passes through that screen.
            EmergencyCompanionRoute(
                authRepository = authRepository,
                profileRepository = profileRepository,
                emergencySnapshots = emergencySnapshots,
                refreshSmartReplies = refreshSmartReplies,
                smartRepliesLeft = smartRepliesLeft,
                settings = settings,
                coordinator = companionCoordinator,
                companionAiAvailable = companionAiAvailable,
                onOpenSafetyCircle = { openSafetyCircle(); navController.navigate(PeldetiaDestination.SafetyCircle.route) },
                onOpenSettings = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onChangeSpoken = {
                    openListening()
                    navController.navigate(
                        PeldetiaDestination.listeningRoute(VoiceLaunch.CompanionChange.route),
                    )
                },
                onCallEmergencyServicesCompanion = {
                    openSos()
                    navController.navigate(PeldetiaDestination.SosChoice.route)
                },
                recorder = conversationRecorder,
            )
        }

        // Conversation history.
        screen(PeldetiaDestination.Conversations.route) {
            // Sending a message and saving a memory note launch on the caller's scope, not on a
            // scope bound to this destination. Each suspend call therefore lives as long as that
            // scope, even if the user leaves this screen first. Starting a new conversation calls
            // startNewConversation before the companion is pushed. isAiConsented is a fixed true
            // here, unlike on the privacy page, where it comes from companionAiAvailable.
            ConversationsRoute(
                authRepository = authRepository,
                repository = conversationRepository,
                onClose = { navController.popBackStack() },
                onOpenConversation = { id ->
                    navController.navigate(PeldetiaDestination.ConversationDetail.routeFor(id))
                },
                safetyCircleRepository = safetyCircleRepository,
                onOpenCircle = { openSafetyCircle(); navController.navigate(PeldetiaDestination.SafetyCircle.route) },
                onOpenSettings = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onChangeSpoken = {
                    openListening()
                    navController.navigate(
                        PeldetiaDestination.listeningRoute(VoiceLaunch.ConversationsMic.route),
                    )
                },
                onSendMessage = { scope.launch { companionCoordinator.sendMessage(it) } },
                onCallEmergencyServices = {
                    openSos()
                    navController.navigate(PeldetiaDestination.SosChoice.route)
                },
                onSaveNewMemory = { scope.launch { companionCoordinator.saveMemoryNote(it) } },
                isAiConsented = true,
                recorder = conversationRecorder,
                onStartNewConversation = { startNewConversation(); navController.navigate(PeldetiaDestination.EmergencyCompanion.route) },
            )
        }

        // Single conversation, opened from a recent-chat row.
        screen(PeldetiaDestination.ConversationDetail.route, sharedOriginKey = "recent-chat") {
            // Reached through a route built by conversationDetailRoute(id) from the list. Starting
            // a new chat here uses the same order as the list: reset first, then push the
            // companion.
            ConversationDetailRoute(
            repository = conversationRepository,
            onClose = { navController.popBackStack() },
            onStartNew = { startNewConversation(); navController.navigate(PeldetiaDestination.EmergencyCompanion.route) },
        )
        }

        // Voice turn states: listening, trouble, speaking, thinking.
        screen(PeldetiaDestination.Listening.route) {
            // Unlike the settings screens, Listening gets isMicPermitted() as a Boolean evaluated
            // during composition, so a permission change is only seen after this destination
            // recomposes. The Settings and permissions actions each run their callback and then
            // pop Listening, returning to the screen the voice turn was launched from.
            ListeningRoute(
                coordinator = companionCoordinator,
                voiceTurnActive = voiceTurnActive,
                inputLevel = inputLevel,
                isMicPermitted = isMicPermitted(),
                onBeginListening = onStartVoiceTurn,
                onClose = { navController.popBackStack() },
                onCancelListening = onCancelVoiceTurn,
                onOpenSettings = { onOpenAppSettings(); navController.popBackStack() },
                onOpenPermissions = { openChat(); navController.popBackStack() },
            )
        }
        // Trouble, Speaking and Thinking each have their own back stack entry. Their read-screen
        // action just pops.
        screen(PeldetiaDestination.Trouble.route) {
            // Try again replaces the current listening attempt instead of stacking a new one on
            // top of it.
            TroubleRoute(
                coordinator = companionCoordinator,
                networkStatus = networkStatus,
                onTryAgain = {
                    navController.navigate(PeldetiaDestination.Listening.route) {
                        // Pops the existing Listening entry and everything above it, then pushes a
                        // fresh Listening. For example, Home → Listening → Trouble becomes Home →
                        // Listening with a new entry, so repeated retries never make the stack
                        // grow.
                        popUpTo(PeldetiaDestination.Listening.route) { inclusive = true }
                        // After the pop, a Listening already on top is reused rather than
                        // duplicated.
                        launchSingleTop = true
                    }
                },
                onReadScreen = { navController.popBackStack() },
            )
        }
        // Interrupting speech goes back to listening with the same pop-and-replace as Try again.
        screen(PeldetiaDestination.Speaking.route) {
            SpeakingRoute(
                coordinator = companionCoordinator,
                onInterrupt = {
                    navController.navigate(PeldetiaDestination.Listening.route) {
                        // Same rewrite as the Trouble retry: Home → Listening → Speaking becomes
                        // Home → Listening.
                        popUpTo(PeldetiaDestination.Listening.route) { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onReadScreen = { navController.popBackStack() },
            )
        }
        screen(PeldetiaDestination.Thinking.route) {
            // Cancel calls onCancelVoiceTurn first and only then pops, so the turn is cancelled
            // before the thinking screen leaves. Read-screen pops without calling
            // onCancelVoiceTurn.
            ThinkingRoute(
                coordinator = companionCoordinator,
                onCancel = {
                    onCancelVoiceTurn()
                    navController.popBackStack()
                },
                onReadScreen = { navController.popBackStack() },
                companionAiAvailable = companionAiAvailable,
            )
        }

        // Settings overview; the detail pages below are pushed onto it.
        screen(PeldetiaDestination.Settings.route) {
            // Hub for the settings detail pages below. General, Voice & memory, Safety circle and
            // Emergency run a caller callback before navigating; Notifications, Activity, Privacy
            // and About navigate directly. The emergency entry leads to SOS choice rather than to
            // a settings page.
            SettingsRoute(
                authRepository = authRepository,
                profileRepository = profileRepository,
                settings = settings,
                onOpenGeneral = { openProfile(); navController.navigate(PeldetiaDestination.SettingsGeneral.route) },
                onOpenVoiceMemory = { openChat(); navController.navigate(PeldetiaDestination.SettingsVoice.route) },
                onOpenSafetyCircle = { openSafetyCircle(); navController.navigate(PeldetiaDestination.SafetyCircle.route) },
                onOpenEmergency = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
                onOpenNotifications = {
                    navController.navigate(PeldetiaDestination.SettingsNotifications.route)
                },
                onOpenActivity = {
                    navController.navigate(PeldetiaDestination.SettingsActivity.route)
                },
                onOpenPrivacyCenter = {
                    navController.navigate(PeldetiaDestination.SettingsPrivacy.route)
                },
                onOpenAbout = {
                    navController.navigate(PeldetiaDestination.SettingsAbout.route)
                },
            )
        }

        // App settings → General preferences.
        screen(PeldetiaDestination.SettingsGeneral.route) {
            // onOpenProfile is passed through unchanged, so it runs openProfile without navigating
            // anywhere from this destination.
            SettingsGeneralRoute(
                settings = settings,
                onOpenProfile = openProfile,
                onBack = { navController.popBackStack() },
            )
        }

        // App settings → Voice & memory.
        screen(PeldetiaDestination.SettingsVoice.route) {
            // Teaching a voice pushes the teach flow on top of this page, so Back from the teach
            // flow returns here.
            SettingsVoiceRoute(
                settings = settings,
                voiceIdController = voiceIdController,
                onBack = { navController.popBackStack() },
                isMicPermitted = isMicPermitted,
                companionAiAvailable = companionAiAvailable,
                onOpenAppSettings = onOpenAppSettings,
                onTeachVoice = {
                    navController.navigate(PeldetiaDestination.SettingsVoiceTeach.route)
                },
            )
        }

        // App settings → Voice recognition teach flow.
        screen(PeldetiaDestination.SettingsVoiceTeach.route) {
            // Shares its voiceIdController with Home and Voice & memory, so all three screens work
            // through one controller instance.
            SettingsVoiceTeachRoute(
                isMicPermitted = isMicPermitted,
                controller = voiceIdController,
                settings = settings,
                onOpenAppSettings = onOpenAppSettings,
                onBack = { navController.popBackStack() },
            )
        }

        // App settings → Notifications.
        screen(PeldetiaDestination.SettingsNotifications.route) {
            // The system notification settings action reuses onOpenAppSettings; no separate
            // callback exists for it.
            SettingsNotificationsRoute(
                onBack = { navController.popBackStack() },
                onOpenSystemNotificationSettings = onOpenAppSettings,
            )
        }

        // App settings → Activity.
        screen(PeldetiaDestination.SettingsActivity.route) {
            // The only destination given emergencyEventRepository.
            SettingsActivityRoute(
                authRepository = authRepository,
                eventRepository = emergencyEventRepository,
                onBack = { navController.popBackStack() },
            )
        }

        // App settings → Privacy Center.
        screen(PeldetiaDestination.SettingsPrivacy.route) {
            // isAiConsented comes from companionAiAvailable and backendConfigured from
            // nearbyLookupAvailable. onDeleteAccount is a suspend function passed unchanged, so
            // the privacy screen must call it from a coroutine and handle the DeleteAccountOutcome
            // it returns.
            SettingsPrivacyRoute(
                authRepository = authRepository,
                isAiConsented = companionAiAvailable,
                consentRepository = safetyCircleRepository,
                backendConfigured = nearbyLookupAvailable,
                onBack = { navController.popBackStack() },
                onOpenAppSettings = onOpenAppSettings,
                onDeleteAccount = onDeleteAccount,
            )
        }

        // App settings → About & support.
        screen(PeldetiaDestination.SettingsAbout.route) {
            // Each legal link pushes its page on top of About, so Back from a legal page returns
            // here.
            SettingsAboutRoute(
                versionName = appVersionName,
                companionAiAvailable = companionAiAvailable,
                onBack = { navController.popBackStack() },
                onOpenTerms = { navController.navigate(PeldetiaDestination.Terms.route) },
                onOpenPrivacyPolicy = { navController.navigate(PeldetiaDestination.Privacy.route) },
                onOpenCookies = { navController.navigate(PeldetiaDestination.Cookies.route) },
            )
        }

        // In-app legal pages.
        screen(PeldetiaDestination.Terms.route) {
            // The three legal pages take only a back action.
            TermsRoute(onBack = { navController.popBackStack() })
        }
        screen(PeldetiaDestination.Privacy.route) {
            PrivacyRoute(onBack = { navController.popBackStack() })
        }
        screen(PeldetiaDestination.Cookies.route) {
            CookiesRoute(onBack = { navController.popBackStack() })
        }

        // Safety circle; shares its origin with the family tile only while that tile is the current origin.
        screen(
            PeldetiaDestination.SafetyCircle.route,
            sharedOriginKey = "family-tile",
            isSharedOriginActive = { PeldetiaSharedOrigin.current == "family-tile" },
        ) {
            // Closing pops back to whatever opened the circle. Members pushes CircleMembers
            // without running any caller callback first.
            SafetyCircleRoute(
                authRepository = authRepository,
                rosterRepository = profileRepository,
                consentRepository = safetyCircleRepository,
                onClose = { navController.popBackStack() },
                onAddPerson = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
                onOpenCompany = { openChat(); navController.navigate(PeldetiaDestination.FamilyFriends.route) },
                onOpenSafetyTools = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onOpenMembers = { navController.navigate(PeldetiaDestination.CircleMembers.route) },
            )
        }

        // Family & friends.
        screen(PeldetiaDestination.FamilyFriends.route) {
            // Opening the circle from here pushes another SafetyCircle entry instead of popping.
            // For example, Safety circle → Family & friends → Safety circle leaves three entries
            // on the stack. More selects the Circle tab through circleSubpageTabs before pushing
            // the members list.
            FamilyFriendsRoute(
                authRepository = authRepository,
                rosterRepository = profileRepository,
                onOpenCircle = { navController.navigate(PeldetiaDestination.SafetyCircle.route) },
                onAddContact = {
                    openSos()
                    navController.navigate(PeldetiaDestination.AddContact.route)
                },
                onOpenMore = { circleSubpageTabs(PeldetiaTab.Circle); navController.navigate(PeldetiaDestination.CircleMembers.route) },
            )
        }

        // Add a circle contact.
        screen(PeldetiaDestination.AddContact.route) {
            // onContinueOnWeb is null, so this destination gives AddContactRoute no web
            // continuation.
            AddContactRoute(
                authRepository = authRepository,
                profileRepository = profileRepository,
                circleRepository = safetyCircleRepository,
                onClose = { navController.popBackStack() },
                onContinueOnWeb = null,
            )
        }

        // Edit one circle contact.
        screen(PeldetiaDestination.ContactEdit.route) {
            ContactEditRoute(
                authRepository = authRepository,
                rosterRepository = profileRepository,
                onClose = { navController.popBackStack() },
            )
        }

        // Circle members list.
        screen(PeldetiaDestination.CircleMembers.route) {
            // Tab picks go straight to circleSubpageTabs, and the join action pushes JoinedCircle
            // on top of the members list.
            CircleMembersRoute(
                circleRepository = safetyCircleRepository,
                authRepository = authRepository,
                onClose = { navController.popBackStack() },
                rosterRepository = profileRepository,
                settings = settings,
                onOpenTab = circleSubpageTabs,
                onAddContact = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
                onOpenJoin = { navController.navigate(PeldetiaDestination.JoinedCircle.route) },
            )
        }

        // Join a circle with an invite code passed as the "code" argument.
        screen(
            PeldetiaDestination.JoinCircle.route,
            arguments = listOf(navArgument("code") { type = NavType.StringType }),
        ) {
            // The invite code reaches this destination as the string argument "code" declared
            // above. A user without an account is sent to Onboarding with
            // loggingIntoExistingAccount cleared, the same value that Create account on Welcome
            // sets. onInviteHandled is passed through for the route to call.
            JoinCircleRoute(
                authRepository = authRepository,
                rosterRepository = profileRepository,
                onInviteHandled = onInviteHandled,
                onClose = { navController.popBackStack() },
                circleRepository = safetyCircleRepository,
                onNeedAccount = {
                    loggingIntoExistingAccount.value = false
                    navController.navigate(PeldetiaDestination.Onboarding.route)
                },
                onOpenJoin = { navController.navigate(PeldetiaDestination.JoinedCircle.route) },
            )
        }

        // A circle the user has joined.
        screen(PeldetiaDestination.JoinedCircle.route) {
            // Uses the same circleSubpageTabs callback as the members list, so tab picks from
            // either page go through one handler.
            JoinedCircleRoute(
                circleRepository = safetyCircleRepository,
                authRepository = authRepository,
                onClose = { navController.popBackStack() },
                settings = settings,
                onOpenTab = circleSubpageTabs,
                onAddEscalation = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
            )
        }

        // Quick actions and safety features share one route implementation.
        for (destination in listOf(PeldetiaDestination.QuickActions, PeldetiaDestination.SafetyFeatures)) {
            // A for loop variable is a new val on each pass, so each screen lambda captures its
            // own destination: the QuickActions screen gets QuickActions and the SafetyFeatures
            // screen gets SafetyFeatures.
            screen(destination.route) {
                // Circle and account picks both forward the chosen tab to circleSubpageTabs.
                // onShareLocation and onFindNearby are suspend functions passed unchanged, so the
                // route calls them from a coroutine and reads their Boolean results.
                DestinationRoute(
                    destination = destination,
                    authRepository = authRepository,
                    profileRepository = profileRepository,
                    onClose = { navController.popBackStack() },
                    onOpenSos = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
                    onShareLocation = onShareLocation,
                    onFindNearby = onFindNearby,
                    onCirclePick = { circleSubpageTabs(it) },
                    onAccountPick = { circleSubpageTabs(it) },
                )
            }
        }

        // Paywall & upgrade.
        screen(PeldetiaDestination.Paywall.route) {
            // peldetiaPlusPurchasable is a plain Boolean fixed when the caller composes this graph.
            // The chat, tools and emergency exits push on top of the paywall instead of closing
            // it.
            PaywallRoute(
                repository = entitlementRepository,
                safetyCircleRepository = safetyCircleRepository,
                peldetiaPlusPurchasable = peldetiaPlusPurchasable,
                authRepository = authRepository,
                onClose = { navController.popBackStack() },
                onChat = { openChat(); navController.navigate(PeldetiaDestination.Conversations.route) },
                onManageSafetyTools = { openSettings(); navController.navigate(PeldetiaDestination.Settings.route) },
                onOpenEmergency = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
            )
        }

        // Onboarding.
        screen(PeldetiaDestination.Onboarding.route) {
            // Both buttons open the same account-entry screen. The only difference between the two
            // paths into it is the loggingIntoExistingAccount value set earlier.
            OnboardingRoute(
                onBegin = { navController.navigate(PeldetiaDestination.CreateAccount.route) },
                onAlreadyHaveAccount = { navController.navigate(PeldetiaDestination.CreateAccount.route) },
            )
        }

        // Account entry (email or Google sign-in).
        screen(PeldetiaDestination.CreateAccount.route) {
            // Account entry receives the NavHostController and the loggingIntoExistingAccount
            // MutableState itself, so it can navigate and read or change the flag on its own.
            // onGoogleSignIn is a suspend call that returns an AuthResult, and it is passed
            // together with googleSignInAvailable.
            CreateAccountRoute(
                authRepository = authRepository,
                loggingIntoExistingAccount = loggingIntoExistingAccount,
                settings = settings,
                onWelcomeCompleted = onWelcomeCompleted,
                navController = navController,
                onGoogleSignIn = onGoogleSignIn,
                googleSignInAvailable = googleSignInAvailable,
                onHelpNow = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
            )
        }

        // Email verification — start destination while the account is unverified.
        screen(
            PeldetiaDestination.VerifyEmail.route,
            arguments = listOf(
                navArgument("fresh") { type = NavType.BoolType; defaultValue = false },
            ),
        ) {
            // The fresh argument is a Boolean that defaults to false, so a VerifyEmail route built
            // without it still matches. popBackStack returns a Boolean, and the trailing Unit
            // makes the lambda return Unit.
            VerifyEmailRoute(
                authRepository = authRepository,
                onUseDifferentEmail = { navController.popBackStack(); Unit },
                onHelpNow = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) },
            )
        }

        // Location permission prompt.
        screen(PeldetiaDestination.LocationPermission.route) {
            // All behaviour comes from the caller: the permission flow backs the prompt, and
            // dismissing only pops.
            LocationPermissionRoute(
                permissionState = locationPermissionState,
                onRequestPermission = onRequestLocationPermission,
                onOpenSettings = onOpenAppSettings,
                onDismiss = { navController.popBackStack() },
            )
        }

        // Emergency medical profile editor.
        screen(PeldetiaDestination.EmergencyProfile.route) {
            // The profile editor receives the NavHostController directly and does its own
            // navigation.
            EmergencyProfileRoute(
                authRepository = authRepository,
                navController = navController,
                profileRepository = profileRepository,
            )
        }

        // Guided tour.
        screen(PeldetiaDestination.MeetPeldetia.route) {
            // settings and navController are passed by position. Only the SOS action is wired
            // here, with the same openSos-then-SosChoice pattern as the other help buttons.
            MeetPeldetiaRoute(settings, navController, openSos = { openSos(); navController.navigate(PeldetiaDestination.SosChoice.route) })
        }

        // Every other destination gets the generic route.
        val sectionDestinations = listOf(
            PeldetiaDestination.Home,
            PeldetiaDestination.EmergencyActive,
            PeldetiaDestination.EmergencyCompanion,
            PeldetiaDestination.Onboarding,
            PeldetiaDestination.SafetyCircle,
            PeldetiaDestination.Paywall,
        )
        // Each destination in PeldetiaDestination.all that is not one of the six in
        // sectionDestinations gets a GenericRoute screen. The filter tests membership in a list,
        // so destinations are compared with equals.
        for (destination in PeldetiaDestination.all.filter { it !in sectionDestinations }) {
            screen(destination.route) {
                // GenericRoute receives only the destination and the controller.
                GenericRoute(destination, navController)
            }
        }
    }
}
