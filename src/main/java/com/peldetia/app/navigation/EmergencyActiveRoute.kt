/*
 * Renders the active-emergency screen from the EmergencyActiveRoute receiver, which supplies the
 * emergency controller, companion phase, circle flows and callbacks. Three circle flows are
 * collected and merged into delivery rows on each recomposition. Both exits to Home first try to
 * pop back to a Home entry already on the stack, and only navigate to a new one when there is
 * none. Back handling is wired only while access is ready.
 */
package com.peldetia.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.emergencyactive.EmergencyActiveScreen
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.emergencyactive.ResponderView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * What the active-emergency destination works with: the shared flows and callbacks of the graph.
 * celebrateSafeOnHome reads and writes the caller's MutableState, so Home sees the same flag.
 */
internal class EmergencyActiveRoute(
    val authRepository: AuthRepository,
    val navController: NavHostController,
    val companionCoordinator: EmergencyCompanionCoordinator,
    val circleContacts: StateFlow<List<EmergencyContact>>,
    val circleAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    val circleDelivered: StateFlow<Set<String>>,
    val emergencyController: EmergencyController,
    celebrateSafeOnHome: MutableState<Boolean>,
    val scope: CoroutineScope,
    val emergencyServiceResult: StateFlow<List<EmergencyServiceLookupResult>>,
    val nearbyLookupAvailable: Boolean,
    val openChat: () -> Unit,
    val onCallService: (String) -> Unit,
    val onTextService: (String) -> Unit,
    val nearbyAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    val chosenHelpKind: StateFlow<IncidentType?>,
    val onChooseHelpKind: (IncidentType) -> Unit,
    val responders: StateFlow<List<ResponderView>>,
    val responderUserLocation: StateFlow<MapPoint?>,
    val onFalseAlarm: () -> Unit,
    val textingAllowed: StateFlow<Boolean>,
    val onAllowTexting: () -> Unit,
    val onTurnOnLocation: () -> Unit,
) {
    var celebrateSafeOnHome by celebrateSafeOnHome
}

/**
 * The emergency-companion route composable used by [PeldetiaNavHost]. It builds
 * the [com.peldetia.feature.emergencyactive.EmergencyActiveScreen] from the
 * emergency state, the circle delivery rows and the route's actions, plus the
 * system Back handler when access is ready.
 */
@Composable
internal operator fun EmergencyActiveRoute.invoke(
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // This is evaluated on each composition, so both the BackHandler and onSystemBack follow the
    // access state of the latest recomposition.
    val accessReady = accessFor(authRepository) == Access.Ready
    // Returns to Home: pops back to it if it is on the stack, otherwise
    // navigates there and drops the emergency screen.
    fun leaveEmergency() {
        // With inclusive set to false, Home itself stays on the stack. The call returns false only
        // when no Home entry exists, which is the one case that navigates.
        if (!navController.popBackStack(PeldetiaDestination.Home.route, false)) {
            navController.navigate(PeldetiaDestination.Home.route) {
                // This removes the emergency entry so that Back from the new Home cannot return to
                // it. launchSingleTop prevents a second Home from being stacked.
                popUpTo(PeldetiaDestination.EmergencyActive.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // When access is not ready, no handler is registered here and onSystemBack below is null, so
    // Back goes to whatever other handler exists.
    if (accessReady) {
        // System Back leaves the emergency for Home.
        BackHandler { leaveEmergency() }
    }
    val phase = companionCoordinator.phase

    // Project the live circle + per-contact alert states + delivered set into
    // the screen's member-delivery rows.
    val contacts by circleContacts.collectAsState()
    val alertStates by circleAlertStates.collectAsState()
    val delivered by circleDelivered.collectAsState()
    // The rows are rebuilt whenever any of the three collected flows emits.
    val members = contacts.toDeliveryStatus(alertStates, delivered)

    EmergencyActiveScreen(
        emergencyController = emergencyController,
        memberDeliveryStatus = members,
        emergencyCompanionPhase = phase,
        onMarkedSafe = {
            // Home shows the "You're safe" celebration only when access is ready.
            celebrateSafeOnHome = accessFor(authRepository) == Access.Ready
            if (!navController.popBackStack(PeldetiaDestination.Home.route, false)) {
                navController.navigate(PeldetiaDestination.Home.route) {
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        // The "Try again" recovery — re-run the call sequence.
        onRetryEmergencyCall = {
            scope.launch { emergencyController.retryCall() }
        },
        // The emergency-services cards in the panel carry live lookup results.
        emergencyServiceResult = emergencyServiceResult,
        nearbyLookupAvailable = nearbyLookupAvailable,
        onOpenChat = openChat,
        onCallService = onCallService,
        onTextService = onTextService,
        // Live arrival-alert state feeds the on-the-way card.
        nearbyAlertStates = nearbyAlertStates,
        // Which kind of help the panel is filtered to + its setter.
        helpKind = chosenHelpKind,
        onChooseHelpKind = onChooseHelpKind,
        // The live responder pins/route for the chosen kind.
        responders = responders,
        userLocation = responderUserLocation,
        onSystemBack = if (accessReady) { { leaveEmergency() } } else null,
        onFalseAlarm = onFalseAlarm,
        textingAllowed = textingAllowed,
        onAllowTexting = onAllowTexting,
        onTurnOnLocation = onTurnOnLocation,
    )
}
