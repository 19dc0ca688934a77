/*
 * Builds the app's whole navigation graph: one composable picks a start destination from the
 * account's access state, registers every destination in a NavHost, and points each destination
 * at its entry in this package, which wires the screen's callbacks to the shared
 * NavHostController. The open* callbacks (openSos, openChat, openSettings, openSafetyCircle,
 * openListening, openProfile) navigate by themselves, so an entry calls them instead of
 * navigating again. State crosses screens only through objects passed in:
 * loggingIntoExistingAccount is written by the welcome and invite screens and read by account
 * entry, sosChoiceAttempt is bumped when an SOS start fails, and celebrateSafeOnHome is shown on
 * Home and written by the emergency screen. Destinations without a screen of their own show the
 * placeholder.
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
import com.peldetia.designsystem.components.PeldetiaShared
import com.peldetia.designsystem.components.PeldetiaSharedOrigin
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.emergencyactive.ResponderView
import com.peldetia.feature.onboarding.ContactEditScreen
import com.peldetia.feature.safetycircle.AddContactScreen
import com.peldetia.feature.safetycircle.NearbyPlace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps no state of its own. The MutableState parameters belong to the caller and are only written
 * from here, so their values outlive this composable. Reading a State's .value inside a
 * destination lambda, as Home and SOS choice do, subscribes that destination to the state, so it
 * recomposes whenever the caller changes it.
 */
@Composable
internal fun PeldetiaNavGraph(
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
    safetyCircleRepository: SafetyCircleRepository?,
    voiceIdController: VoiceIdController,
    familyEmergencyViewRepository: FamilyEmergencyViewRepository?,
    onDismissFamilyAlert: (String) -> Unit,
    callEmergencyServices: () -> Unit,
    onTurnOnLocation: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onShareLocation: suspend () -> Boolean,
    emergencySnapshots: Flow<EmergencySnapshot?>,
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
    chosenHelpKind: StateFlow<IncidentType?>,
    onChooseHelpKind: (IncidentType) -> Unit,
    responders: StateFlow<List<ResponderView>>,
    responderUserLocation: StateFlow<MapPoint?>,
    onFalseAlarm: () -> Unit,
    textingAllowed: StateFlow<Boolean>,
    onAllowTexting: () -> Unit,
    refreshSmartReplies: () -> Unit,
    smartRepliesLeft: StateFlow<Int?>,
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
    onSignedIn: () -> Unit,
    showWelcome: Boolean,
) {
    // Reads the access state each time this composable runs. A signed-out user starts on Welcome,
    // a signed-in but unverified one on VerifyEmail, and only a Ready account goes straight to
    // Home. The when is used as an expression without else, so it must cover every Access value
    // and a new value cannot compile until it gets a branch here. While the welcome isn't
    // completed, every start is on Welcome.
    val startDestination = if (showWelcome) PeldetiaDestination.Welcome.route else when (accessFor(authRepository)) {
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
        // Every destination gets the generic placeholder first. A destination with its own
        // screen below is registered again under the same route, which replaces its placeholder,
        // so only destinations without a screen of their own keep it.
        for (destination in PeldetiaDestination.all) {
            screen(destination.route) {
                // The placeholder receives only the destination and the controller.
                PlaceholderEntry(destination, navController)(this, it)
            }
        }

        // Welcome — start destination while signed out.
        screen(PeldetiaDestination.Welcome.route) {
            WelcomeDestinationContent(onWelcomeCompleted, navController, loggingIntoExistingAccount, openSos)(this, it)
        }

        // Home — start destination once the account is signed in and verified.
        screen(PeldetiaDestination.Home.route) {
            PeldetiaNavHostScreen(
                authRepository, profileRepository, locationPermissionState, conversationRepository, settings,
                navController, familyAlertList, celebrateSafeOnHome, isMicPermitted, entitlementRepository,
                openSos, openChat, voicePhase, voiceAiUnavailable, openListening, openSafetyCircle, openSettings,
                onTurnOnLocation, onOpenAppSettings, onRequestLocationPermission, onShareLocation,
                safetyCircleRepository, voiceIdController, familyEmergencyViewRepository, onDismissFamilyAlert,
                callEmergencyServices,
            )(this, it)
        }

        // SOS choice — full screen.
        screen(PeldetiaDestination.SosChoice.route, revealFromSos = true) {
            SosChoiceDestination(sosChoiceAttempt, navController, emergencySnapshots, startSos, openChat)(this, it)
        }

        // Active emergency flow. celebrateSafeOnHome goes in as the MutableState itself, so the
        // emergency screen writes the same flag that Home reads.
        screen(PeldetiaDestination.EmergencyActive.route) {
            EmergencyActiveRoute(
                authRepository, navController, companionCoordinator, circleContacts, circleAlertStates,
                circleDelivered, emergencyController, celebrateSafeOnHome, scope, emergencyServiceResult,
                nearbyLookupAvailable, openChat, onCallService, onTextService, nearbyAlertStates, chosenHelpKind,
                onChooseHelpKind, responders, responderUserLocation, onFalseAlarm, textingAllowed, onAllowTexting,
                onTurnOnLocation,
            )(this, it)
        }

        // Conversation history.
        screen(PeldetiaDestination.Conversations.route) {
            ConversationsRoute(
                it, safetyCircleRepository, authRepository, conversationRepository, navController, openChat,
                startNewConversation, scope, companionCoordinator, openListening, openSos, openSafetyCircle,
                openSettings, conversationRecorder,
            )
        }

        // Quick actions and safety features share one screen; the latter opens on the features.
        for (destination in listOf(PeldetiaDestination.QuickActions, PeldetiaDestination.SafetyFeatures)) {
            screen(
                destination.route,
                content = quickActionsScreenContent(
                    authRepository, profileRepository, navController, openSos, onShareLocation, onFindNearby,
                    destination, circleSubpageTabs,
                ),
            )
        }

        // Safety circle home, morphing out of Home's family tile.
        screen(
            PeldetiaDestination.SafetyCircle.route,
            morphFrom = "family-tile",
            morphWhen = { PeldetiaSharedOrigin.current == "family-tile" },
        ) {
            SafetyCircleHomeRoute(
                authRepository, profileRepository, safetyCircleRepository, navController, openSos, openChat, openSettings,
            ).Content(this, it)
        }

        screen(PeldetiaDestination.FamilyFriends.route) {
            FamilyFriendsRoute(authRepository, navController, profileRepository, circleSubpageTabs, openSos).Content(this, it)
        }

        // Add contact: asks the user to sign in first when no one is signed in.
        screen(PeldetiaDestination.AddContact.route) {
            val userId = authRepository.currentUserId()
            if (userId == null) {
                CircleMessage("Sign in first, so the people you add are saved to your account.", { navController.popBackStack() })
            } else {
                AddContactScreen(
                    profileRepository, userId,
                    onDone = { navController.popBackStack() },
                    onBack = { navController.popBackStack() },
                    circleRepository = safetyCircleRepository,
                    userName = rememberProfileName(authRepository, profileRepository),
                    onOpenPeldetiaPlus = { navController.navigate(PeldetiaDestination.Paywall.route) },
                )
            }
        }

        // Edits the contact named by the "index" argument; shows nothing when no one is signed in.
        screen(PeldetiaDestination.ContactEdit.route) { entry ->
            val userId = authRepository.currentUserId()
            if (userId != null) {
                ContactEditScreen(
                    profileRepository, userId, entry.arguments?.getString("index")?.toIntOrNull(),
                    onDone = { navController.popBackStack() },
                    onBack = { navController.popBackStack() },
                )
            }
        }

        // The user's own circle (from the hub's plan tile and the paywall) and a circle they joined.
        for (destination in listOf(PeldetiaDestination.CircleMembers, PeldetiaDestination.JoinedCircle)) {
            screen(destination.route) {
                CircleDestination(
                    safetyCircleRepository, authRepository, navController, settings, circleSubpageTabs, openSos,
                    ownCircle = destination == PeldetiaDestination.CircleMembers,
                    myName = rememberProfileName(authRepository, profileRepository),
                )(this, it)
            }
        }

        // Invite link.
        screen(
            PeldetiaDestination.JoinCircle.route,
            arguments = listOf(navArgument("code") { type = NavType.StringType }),
        ) {
            JoinCircleDestination(
                loggingIntoExistingAccount, authRepository, navController, safetyCircleRepository, profileRepository, onInviteHandled,
            )(this, it)
        }

        // Emergency companion chat.
        screen(PeldetiaDestination.EmergencyCompanion.route) {
            // Uses the same companionCoordinator instance as the conversation list and the voice
            // screens.
            EmergencyCompanionContent(
                authRepository = authRepository,
                profileRepository = profileRepository,
                emergencySnapshots = emergencySnapshots,
                refreshSmartReplies = refreshSmartReplies,
                smartRepliesLeft = smartRepliesLeft,
                settings = settings,
                companionCoordinator = companionCoordinator,
                companionAiAvailable = companionAiAvailable,
                navController = navController,
                openSafetyCircle = openSafetyCircle,
                openSettings = openSettings,
                openListening = openListening,
                openSos = openSos,
                conversationRecorder = conversationRecorder,
            )(this, it)
        }

        // Single conversation, opened from a recent-chat row.
        screen(PeldetiaDestination.ConversationDetail.route, morphFrom = PeldetiaShared.RECENT_CHAT) {
            // Reached through a route built by ConversationDetail.routeFor(id) from the list.
            with(ConversationScreenContent(conversationRepository, navController, startNewConversation)) { invoke(it) }
        }

        // Voice turn states: listening, trouble, speaking, thinking.
        screen(PeldetiaDestination.Listening.route) {
            VoiceListeningRoute(
                companionCoordinator = companionCoordinator,
                voiceTurnActive = voiceTurnActive,
                inputLevel = inputLevel,
                isMicPermitted = isMicPermitted,
                onStartVoiceTurn = onStartVoiceTurn,
                navController = navController,
                onCancelVoiceTurn = onCancelVoiceTurn,
                onOpenAppSettings = onOpenAppSettings,
                openChat = openChat,
            )(this, it)
        }
        // Trouble, Speaking and Thinking each have their own back stack entry.
        screen(PeldetiaDestination.Trouble.route) {
            VoiceTroubleRoute(companionCoordinator, networkStatus, navController)(this, it)
        }
        screen(PeldetiaDestination.Speaking.route) {
            SpeakingScreenContent(it, companionCoordinator, navController)
        }
        screen(PeldetiaDestination.Thinking.route) {
            // Cancel calls onCancelVoiceTurn first and only then pops, so the turn is cancelled
            // before the thinking screen leaves.
            ThinkingScreenContent(it, companionCoordinator, navController, onCancelVoiceTurn, companionAiAvailable)
        }

        // Settings overview; the detail pages below are pushed onto it.
        screen(PeldetiaDestination.Settings.route) {
            SettingsRouteContent(
                authRepository = authRepository,
                profileRepository = profileRepository,
                settings = settings,
                navController = navController,
                openProfile = openProfile,
                openChat = openChat,
                openSafetyCircle = openSafetyCircle,
                openSos = openSos,
            )(this, it)
        }

        // App settings → General preferences.
        screen(PeldetiaDestination.SettingsGeneral.route) {
            GeneralSettingsRouteContent(openProfile, settings, navController)(this, it)
        }

        // App settings → Voice & memory.
        screen(
            PeldetiaDestination.SettingsVoice.route,
            content = VoiceSettingsEntry(settings, voiceIdController, navController, isMicPermitted, companionAiAvailable, onOpenAppSettings),
        )

        // App settings → Voice recognition teach flow.
        screen(
            PeldetiaDestination.SettingsVoiceTeach.route,
            content = VoiceTeachEntry(isMicPermitted, voiceIdController, settings, onOpenAppSettings, navController),
        )

        // App settings → Notifications.
        screen(
            PeldetiaDestination.SettingsNotifications.route,
            content = NotificationSettingsEntry(onOpenAppSettings, navController),
        )

        // App settings → Activity.
        screen(PeldetiaDestination.SettingsActivity.route) {
            // The only destination given emergencyEventRepository.
            ActivityLogContent(authRepository, emergencyEventRepository, navController)(this, it)
        }

        // App settings → Privacy Center.
        screen(PeldetiaDestination.SettingsPrivacy.route) {
            // onDeleteAccount is a suspend function passed unchanged, so the privacy screen must
            // call it from a coroutine and handle the DeleteAccountOutcome it returns.
            PrivacySettingsContent(
                authRepository = authRepository,
                companionAiAvailable = companionAiAvailable,
                safetyCircleRepository = safetyCircleRepository,
                nearbyLookupAvailable = nearbyLookupAvailable,
                navController = navController,
                onOpenAppSettings = onOpenAppSettings,
                onDeleteAccount = onDeleteAccount,
            )(this, it)
        }

        // App settings → About & support.
        screen(PeldetiaDestination.SettingsAbout.route) {
            // Each legal link pushes its page on top of About, so Back from a legal page returns
            // here.
            AboutSettingsContent(appVersionName, companionAiAvailable, navController)(this, it)
        }

        // In-app legal pages.
        screen(PeldetiaDestination.Terms.route) {
            // The three legal pages take only a back action.
            PeldetiaTermsOfServiceContent(it, navController)
        }
        screen(PeldetiaDestination.Privacy.route) {
            PeldetiaPrivacyPolicyContent(it, navController)
        }
        screen(PeldetiaDestination.Cookies.route) {
            PeldetiaCookiesPolicyContent(it, navController)
        }

        // Paywall & upgrade.
        screen(
            PeldetiaDestination.Paywall.route,
            content = paywallScreenContent(
                entitlementRepository = entitlementRepository,
                safetyCircleRepository = safetyCircleRepository,
                peldetiaPlusPurchasable = peldetiaPlusPurchasable,
                authRepository = authRepository,
                navController = navController,
                openChat = openChat,
                openSettings = openSettings,
                openSos = openSos,
            ),
        )

        // Onboarding.
        screen(PeldetiaDestination.Onboarding.route, content = onboardingIntroContent(navController))

        // Account entry (email or Google sign-in).
        screen(PeldetiaDestination.CreateAccount.route) {
            // Account entry receives the NavHostController and the loggingIntoExistingAccount
            // MutableState itself, so it can navigate and read or change the flag on its own.
            AuthScreenContent(
                authRepository = authRepository,
                loggingIntoExistingAccount = loggingIntoExistingAccount,
                settings = settings,
                onWelcomeCompleted = onWelcomeCompleted,
                navController = navController,
                onGoogleSignIn = onGoogleSignIn,
                googleSignInAvailable = googleSignInAvailable,
                openSos = openSos,
                onSignedIn = onSignedIn,
            ).Content(this, it)
        }

        // Email verification — start destination while the account is unverified.
        screen(
            PeldetiaDestination.VerifyEmail.route,
            arguments = listOf(
                navArgument("fresh") { type = NavType.BoolType; defaultValue = false },
            ),
        ) {
            // The fresh argument is a Boolean that defaults to false, so a VerifyEmail route built
            // without it still matches.
            VerifyEmailContent(authRepository, navController, openSos).Content(this, it)
        }

        // Location permission prompt.
        screen(PeldetiaDestination.LocationPermission.route) {
            LocationPermissionContent(locationPermissionState, onRequestLocationPermission, onOpenAppSettings, navController).Content(this, it)
        }

        // Emergency medical profile editor.
        screen(PeldetiaDestination.EmergencyProfile.route) {
            // The profile editor receives the NavHostController directly and does its own
            // navigation.
            EmergencyProfileContent(authRepository, navController, profileRepository).Content(this, it)
        }

        // Guided tour.
        screen(PeldetiaDestination.MeetPeldetia.route) {
            MeetPeldetiaEntry(settings, navController, openSos)(this, it)
        }
    }
}
