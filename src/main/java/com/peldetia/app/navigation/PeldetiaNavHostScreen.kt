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
import com.peldetia.core.notifications.FamilyAlert
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.feature.home.HomeScreen
import com.peldetia.feature.home.NavigableDestination
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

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
    private val safetyCircleRepository: SafetyCircleRepository,
    private val voiceIdController: VoiceIdController,
    private val familyEmergencyViewRepository: FamilyEmergencyViewRepository,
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
        value = userId?.let { profileRepository.textedContactCount(it) }
      }
    val locationPermission by locationPermissionState.collectAsState()
    val homeLastChat by
      produceState<ConversationEntity?>(initialValue = null, userId) {
        value = userId?.let { conversationRepository.latestConversation(it) }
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
    val wakePhraseOn by settings.wakePhraseEnabled.collectAsState()
    var showHandsFreeTip by remember { mutableStateOf(false) }
    val welcomeTourOn by settings.welcomeTourPending.collectAsState()
    val emergencyActive = LocalPeldetiaEmergencyInProgress.current
    // Keyed on all three inputs, so the check re-runs when any of them changes. `launchSingleTop`
    // keeps a re-run from stacking a second onboarding entry on top of an existing one.
    LaunchedEffect(welcomeTourOn, userId, emergencyActive) {
      if (welcomeTourOn && userId != null && !emergencyActive) {
        navController.navigate(PeldetiaDestination.Onboarding.route) { launchSingleTop = true }
      }
    }
    // Offer the hands-free tip only when nothing more important is on the home screen.
    LaunchedEffect(welcomeTourOn) {
      // An active emergency or a pending tour explicitly hides the tip. The later checks only
      // return early, which leaves the current value unchanged.
      if (emergencyActive) {
        showHandsFreeTip = false
        return@LaunchedEffect
      }
      if (welcomeTourOn) {
        showHandsFreeTip = false
        return@LaunchedEffect
      }
      // `first()` suspends until the settings flow emits, so the decision uses that emitted value
      // rather than a `collectAsState` initial value.
      if (settings.handsFreeTipShown) return@LaunchedEffect
      if (wakePhraseOn) return@LaunchedEffect
      if (familyAlertList.value.isNotEmpty()) return@LaunchedEffect
      if (celebrateSafeOnHome.value) return@LaunchedEffect
      showHandsFreeTip = true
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
        value = entitlementRepository.isPeldetiaPlusActive()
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
        FamilyAlertsStack(
          safetyCircleRepository = safetyCircleRepository,
          authRepository = authRepository,
          settings = settings,
          navController = navController,
          voiceIdController = voiceIdController,
          familyEmergencyViewRepository = familyEmergencyViewRepository,
          onDismiss = onDismissFamilyAlert,
          onCallEmergencyServices = callEmergencyServices,
          alerts = familyAlertList.value,
        )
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
