/*
 * Renders the home destination of the nav host and wires it to the rest of the app. The class
 * holds repositories, settings, the nav controller and callbacks from its caller, and `invoke` is
 * the composable that draws one back stack entry. `invoke` loads user-scoped data through
 * `produceState`, collects settings flows, and may redirect to onboarding. It also decides whether
 * to show the hands-free tip dialog, then passes everything to `HomeScreen`, with lambdas that
 * navigate or forward to the callbacks. `celebrateSafeOnHome` and `familyAlertList` are state
 * owned by the caller, read here and, for the first, also cleared here.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.HandsFreeTipDialog
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.core.data.repository.ConversationRepository
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.notifications.FamilyAlert
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.companion.ConversationActionsSheet
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.ConversationsScreen
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.home.HomeScreen
import com.peldetia.feature.home.NavigableDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class PeldetiaNavHostScreen(
    private val authRepository: AuthRepository,
    private val profileRepository: EmergencyProfileRepository,
    private val locationPermissionState: StateFlow<PermissionState>,
    private val conversationRepository: ConversationRepository,
    private val settings: PeldetiaSettings,
    private val navController: NavHostController,
    private val familyAlertList: State<List<FamilyAlert>>,
    private val celebrateSafeOnHome: MutableState<Boolean>,
    private val isMicPermitted: () -> Boolean,
    private val entitlementRepository: EntitlementRepository,
    private val openSos: () -> Unit,
    private val openChat: () -> Unit,
    private val voicePhase: StateFlow<VoicePipelinePhase>,
    private val voiceAiUnavailable: StateFlow<Boolean>,
    private val openListening: () -> Unit,
    private val openSafetyCircle: () -> Unit,
    private val openSettings: () -> Unit,
    private val onTurnOnLocation: () -> Unit,
    private val onOpenAppSettings: () -> Unit,
    private val onRequestLocationPermission: () -> Unit,
    private val onShareLocation: suspend () -> Boolean,
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val voiceIdController: VoiceIdController,
    private val familyEmergencyViewRepository: FamilyEmergencyViewRepository?,
    private val onDismissFamilyAlert: (String) -> Unit,
    private val callEmergencyServices: () -> Unit,
) {
  /**
   * The operator function has to be named `invoke`, which breaks the capitalised naming that lint
   * expects for Unit-returning composables, so that check is suppressed.
   */
  @Suppress("ComposableNaming")
  @Composable
  operator fun invoke(
    screen: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // The user id is read on each recomposition, not observed. It keys the `produceState` calls
    // below, so a different id restarts their loads, and a null id makes both results null.
    val userId = authRepository.currentUserId()
    // Null means the count has not loaded yet or there is no signed-in user, and `HomeScreen`
    // receives that null as is.
    val homeTextedCount by
      produceState<Int?>(initialValue = null, userId) {
        homeTextedCount(userId, profileRepository)
      }
    val locationPermission by locationPermissionState.collectAsState()
    val homeLastChat by
      produceState<ConversationEntity?>(initialValue = null, userId) {
        homeLastChat(userId, conversationRepository)
      }
    // Home, the safety circle and the emergency/onboarding flows have their own entry points.
    val homeDestinations =
      PeldetiaDestination.all
        .filter {
          // Only routes that remain after this exclusion are offered as generic home navigation
          // items.
          it != PeldetiaDestination.Home &&
            it != PeldetiaDestination.SafetyCircle &&
            it != PeldetiaDestination.EmergencyCompanion &&
            it != PeldetiaDestination.EmergencyActive &&
            it != PeldetiaDestination.Onboarding
        }
        .map { NavigableDestination(it.route, it.title) }
    val userName = rememberProfileName(authRepository, profileRepository)
    val wakePhraseState = settings.wakePhraseEnabled.collectAsState()
    val wakePhraseOn by wakePhraseState
    val showHandsFreeTipState = remember { mutableStateOf(false) }
    var showHandsFreeTip by showHandsFreeTipState
    val welcomeTourState = settings.welcomeTourPending.collectAsState()
    val welcomeTourOn by welcomeTourState
    val emergencyActive = LocalPeldetiaEmergencyInProgress.current
    // Keyed on all three inputs, so the check re-runs when any of them changes. A pending tour
    // opens Meet Peldetia.
    LaunchedEffect(welcomeTourOn, userId, emergencyActive) {
      meetPeldetiaRedirect(userId, emergencyActive, navController, welcomeTourState)
    }
    // Offer the hands-free tip only when nothing more important is on the home screen.
    LaunchedEffect(welcomeTourOn) {
      HomeHandsFreeTipEffect(
        settings,
        emergencyActive,
        welcomeTourState,
        wakePhraseState,
        familyAlertList,
        celebrateSafeOnHome,
        showHandsFreeTipState,
      )()
    }
    if (showHandsFreeTip) {
      // Positional callbacks. The first marks the tip as shown, hides it and opens voice settings.
      // The second marks it as shown and hides it. The third turns on the wake phrase and marks
      // the tip as shown without changing `showHandsFreeTip`.
      HandsFreeTipDialog(
        {
          settings.setHandsFreeTipShown()
          showHandsFreeTip = false
          navController.navigate(PeldetiaDestination.SettingsVoice.route) { launchSingleTop = true }
        },
        {
          settings.setHandsFreeTipShown()
          showHandsFreeTip = false
        },
        {
          settings.setWakePhraseEnabled(true)
          settings.setHandsFreeTipShown()
        },
        isMicPermitted(),
      )
    }
    // Keyed on the repository instance, so the check runs once unless that instance changes. The
    // value stays false until the call returns.
    val peldetiaPlusActive by
      produceState(initialValue = false, entitlementRepository) {
        with(PeldetiaPlusActiveProbe(entitlementRepository)) { invoke() }
      }
    val celebrateSafe = celebrateSafeOnHome.value
    // Location counts as on only when the permission is `Granted` and the phone's location switch
    // is also on. Both false and unknown states therefore show it as off.
    val locationOn = locationPermission == PermissionState.Granted && rememberPhoneLocationSwitchOn()
    // A blank or missing title becomes null, so `HomeScreen` never gets an empty string.
    val lastChatTitle = homeLastChat?.title?.takeIf { it.isNotBlank() }
    HomeScreen(
      homeDestinations,
      openSos,
      { navController.navigate(PeldetiaDestination.SafetyCircle.route) },
      openChat,
      { route: String -> navController.navigate(route) },
      voicePhase,
      voiceAiUnavailable,
      userName = userName,
      onOpenListening = openListening,
      onOpenSafetyCircle = openSafetyCircle,
      onOpenSettings = openSettings,
      onOpenEmergencyActive = {
        navController.navigate(PeldetiaDestination.EmergencyActive.route) { launchSingleTop = true }
      },
      peldetiaPlusActive = peldetiaPlusActive,
      familyAlerts = {
        with(
          HomeScreenOverlays(
            safetyCircleRepository = safetyCircleRepository,
            authRepository = authRepository,
            settings = settings,
            navController = navController,
            voiceIdController = voiceIdController,
            familyEmergencyViewRepository = familyEmergencyViewRepository,
            onDismissFamilyAlert = onDismissFamilyAlert,
            callEmergencyServices = callEmergencyServices,
            familyAlertList = familyAlertList,
          ),
        ) { invoke() }
      },
      textedCount = homeTextedCount,
      locationOn = locationOn,
      onToggleLocation = {
        when (locationPermission) {
          // With permission granted, only the device setting can be off, so the user is sent to
          // turn it on. A permanently denied state goes to the app's system settings. Every other
          // state asks for the permission.
          PermissionState.Granted -> onTurnOnLocation()
          PermissionState.PermanentlyDenied -> onOpenAppSettings()
          else -> onRequestLocationPermission()
        }
      },
      celebrateSafe = celebrateSafe,
      onCelebrateDismiss = { celebrateSafeOnHome.value = false },
      wakePhraseEnabled = wakePhraseOn,
      onOpenQuickActions = {
        navController.navigate(PeldetiaDestination.QuickActions.route) { launchSingleTop = true }
      },
      onOpenConversations = {
        navController.navigate(PeldetiaDestination.Conversations.route) { launchSingleTop = true }
      },
      onShareLocation = onShareLocation,
      lastChatTitle = lastChatTitle,
      onOpenLastChat = {
        val conversation = homeLastChat
        if (conversation != null) {
          // `homeLastChat` is read when the click happens. If no conversation has loaded, the
          // click does nothing, and otherwise the route is built from that conversation's id.
          navController.navigate(PeldetiaDestination.ConversationDetail.routeFor(conversation.id)) {
            launchSingleTop = true
          }
        }
      },
    )
  }
}

/*
 * Shows the conversation list inside an animated navigation destination and connects its callbacks
 * to navigation, repository writes and the companion session. The composable keeps two pieces of
 * state. The search query drives a repository search. The selected conversation id opens the
 * action sheet. The top-level helpers receive everything as parameters, launch repository work on
 * the given scope and then clear the selection, which closes the sheet.
 */

/** Kicks off a new conversation, walks the user to the chat, and starts the companion session. */
private fun onConversationStarted(
    startNewConversation: () -> Unit,
    popOrOpenChat: () -> Unit,
    scope: CoroutineScope,
    companionCoordinator: EmergencyCompanionCoordinator,
    text: String,
) {
    // The new conversation is set up and navigation is requested synchronously, in that order.
    // Only companionCoordinator.start runs in a coroutine on the given scope, so this function
    // returns without waiting for the session to begin.
    startNewConversation()
    popOrOpenChat()
    scope.launch { companionCoordinator.start(text) }
}

/**
 * Bottom-nav routing: Home pops back to (or opens) the Home route; Chat pops back to the
 * companion screen or opens chat; Circle and Profile open their dedicated screens.
 */
private fun onTabSelected(
    navController: NavHostController,
    popOrOpenChat: () -> Unit,
    openSafetyCircle: () -> Unit,
    openSettings: () -> Unit,
    tab: PeldetiaTab,
) {
    when (tab) {
        PeldetiaTab.Home -> {
            // Clear any stacked destinations above Home; navigate there if it isn't on the stack.
            if (!navController.popBackStack(PeldetiaDestination.Home.route, inclusive = false)) {
                navController.navigate(PeldetiaDestination.Home.route)
            }
        }
        PeldetiaTab.Chat -> popOrOpenChat()
        PeldetiaTab.Circle -> openSafetyCircle()
        PeldetiaTab.Profile -> openSettings()
    }
}

/**
 * The rename is launched and the selection is cleared at once, without waiting for the write to
 * finish, so the sheet closes even while the rename is still running.
 */
private fun onRename(
    scope: CoroutineScope,
    conversationRepository: ConversationRepository,
    entity: ConversationEntity,
    selectedConversationId: MutableState<String?>,
    title: String,
) {
    scope.launch { renameConversation(conversationRepository, entity, title) }
    selectedConversationId.value = null
}

/**
 * This follows the same pattern as onRename: the delete runs in a coroutine while the selection is
 * cleared immediately.
 */
private fun onDelete(
    scope: CoroutineScope,
    conversationRepository: ConversationRepository,
    entity: ConversationEntity,
    selectedConversationId: MutableState<String?>,
) {
    scope.launch { deleteConversation(conversationRepository, entity) }
    selectedConversationId.value = null
}

/**
 * The recorder check runs synchronously and does not wait for the delete. For example, deleting
 * conversation "a" while the recorder holds "a" starts a new conversation, but if the recorder
 * holds "b" the recorder is left untouched.
 */
private fun onDeleteAndStop(
    scope: CoroutineScope,
    conversationRecorder: ConversationRecorder,
    entity: ConversationEntity,
    startNewConversation: () -> Unit,
    conversationRepository: ConversationRepository,
    selectedConversationId: MutableState<String?>,
) {
    scope.launch { deleteConversation(conversationRepository, entity) }
    // If this conversation is the one being recorded, move the recorder to a fresh session.
    if (conversationRecorder.conversationId == entity.id) startNewConversation()
    selectedConversationId.value = null
}

@Suppress("TOO_LONG_FUNCTION")
@Composable
internal fun AnimatedContentScope.ConversationsRoute(
    entry: NavBackStackEntry,
    safetyCircleRepository: SafetyCircleRepository?,
    authRepository: AuthRepository,
    conversationRepository: ConversationRepository,
    navController: NavHostController,
    openChat: () -> Unit,
    startNewConversation: () -> Unit,
    scope: CoroutineScope,
    companionCoordinator: EmergencyCompanionCoordinator,
    openListening: () -> Unit,
    openSos: () -> Unit,
    openSafetyCircle: () -> Unit,
    openSettings: () -> Unit,
    conversationRecorder: ConversationRecorder,
) {
    // A null id means no user is signed in, so the list stays empty and isSignedIn is passed as
    // false.
    val userId = authRepository.currentUserId()
    // rememberSaveable keeps the query across configuration changes. The selection below uses
    // plain remember, so it is lost when the activity is recreated.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // User-scoped conversations from the repo, narrowed by the search query.
    val conversations by produceState(listOf<ConversationEntity>(), userId, query) {
        // produceState restarts this block whenever userId or query changes, so each edit to the
        // query runs a new search. The list starts empty until the first search returns.
        SearchConversations(userId, conversationRepository, queryState)(this)
    }
    // Which conversation's action sheet is open (rename / delete), if any.
    val selectedConversationId = remember { mutableStateOf<String?>(null) }

    // Return to the companion screen if it's on the back stack, otherwise open chat.
    val popOrOpenChat: () -> Unit = {
        if (!navController.popBackStack(PeldetiaDestination.EmergencyCompanion.route, inclusive = false)) {
            // openChat is reached only when the companion route is absent from the back stack, so
            // it never stacks a second chat above an existing one.
            openChat()
        }
    }

    // onConversationActions only records which conversation was chosen. The action sheet below does
    // the actual work. Account backup is offered only when conversations have a remote store.
    ConversationsScreen(
        conversations = conversations,
        query = query,
        onQueryChange = { query = it },
        onOpen = { id -> navController.navigate(PeldetiaDestination.ConversationDetail.routeFor(id)) },
        onNewConversation = {
            // Start a brand-new conversation, then walk up to chat.
            startNewConversation()
            popOrOpenChat()
        },
        onConversationActions = { selectedConversationId.value = it },
        signedIn = userId != null,
        accountBackupAvailable = (conversationRepository as? RoomConversationRepository)?.remote != null,
        onBack = { navController.popBackStack() },
        onSelectTab = { onTabSelected(navController, popOrOpenChat, openSafetyCircle, openSettings, it) },
        onAsk = { text ->
            onConversationStarted(startNewConversation, popOrOpenChat, scope, companionCoordinator, text)
        },
        onStartVoice = openListening,
        onSos = openSos,
        onOpenSettings = openSettings,
    )

    // The conversation action sheet (rename / pin / delete), shown while a
    // conversation is selected.
    val selectedId = selectedConversationId.value
    if (selectedId != null) {
        // The selected entity is looked up in the current search results on every composition, so
        // it always reflects the latest list.
        val selected = conversations.firstOrNull { it.id == selectedId }
        if (selected == null) {
            // The selected conversation may have been deleted, or the query may have filtered it
            // out. In either case the selection is cleared, and the next composition draws no
            // sheet.
            selectedConversationId.value = null
        } else {
            // Every callback captures the entity found in this composition and passes the shared
            // selection state, so any action closes the sheet.
            ConversationActionsSheet(
                conversation = selected,
                onRename = { title -> onRename(scope, conversationRepository, selected, selectedConversationId, title) },
                onTogglePin = {
                    scope.launch { TogglePinnedAction(conversationRepository, selected)() }
                    selectedConversationId.value = null
                },
                // Deleting the conversation being recorded also moves the recorder to a new one.
                onDelete = {
                    onDeleteAndStop(scope, conversationRecorder, selected, startNewConversation, conversationRepository, selectedConversationId)
                },
                onDismiss = { selectedConversationId.value = null },
            )
        }
    }
}
