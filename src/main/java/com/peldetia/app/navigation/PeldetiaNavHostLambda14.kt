/*
 * Wraps a large set of emergency, companion, account, billing, telemetry and navigation
 * dependencies in one object of type (Composer, Int) -> Unit, so the whole bundle can be handed
 * around as a single composable-shaped function. Construction captures every value once. Each call
 * to invoke then passes all captured fields, followed by the Composer and Int it received, to the
 * top-level peldetiaNavHostLambda14 function. The object keeps no mutable state of its own, so
 * repeated invocations forward identical arguments.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.ai.NetworkStatus
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.core.data.repository.ConversationRepository
import com.peldetia.core.data.repository.EmergencyEventRepository
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every field is a private val fixed at construction. StateFlow fields hand over live streams, so
 * the target function can read the values current at each invocation. The Boolean fields (isDebug,
 * isOnline, hasPendingRequest, isEmergencyActive, isLoggedIn), userId, networkStatus and the eight
 * trailing Int fields are snapshots, so a changed value needs a new instance. Callbacks such as
 * onPurchase, onConfirm and onSensorPermission are forwarded as given and never called here.
 */
class PeldetiaNavHostLambda14(
    private val emergencyController: EmergencyController,
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val emergencyState: StateFlow<EmergencyUiState>,
    private val companionState: StateFlow<CompanionTurnUiState>,
    private val authRepository: AuthRepository,
    private val onAccountAction: (SettingsAccountAction) -> Unit,
    private val isDebug: Boolean,
    private val emergencyProfileRepository: EmergencyProfileRepository,
    private val emergencyEventRepository: EmergencyEventRepository,
    private val conversationRepository: ConversationRepository,
    private val conversationFlow: StateFlow<ConversationUiState>,
    private val onOpenChat: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val isOnline: Boolean,
    private val onBack: () -> Unit,
    private val onDismiss: () -> Unit,
    private val hasPendingRequest: Boolean,
    private val pendingFlow: StateFlow<PendingRequestUiState?>,
    private val onRetry: () -> Unit,
    private val statusFlow: StateFlow<EmergencyServiceState>,
    private val profileFlow: StateFlow<EmergencyContextUiState>,
    private val onSignIn: () -> Unit,
    private val onSignOut: () -> Unit,
    private val networkStatus: NetworkStatus,
    private val settings: PeldetiaSettings,
    private val voiceIdController: VoiceIdController,
    private val userId: String,
    private val entitlementRepository: EntitlementRepository,
    private val entitlementFlow: StateFlow<EntitlementUiState>,
    private val onPurchase: (BillingCadence) -> Unit,
    private val onRestore: (Any?) -> Unit,
    private val eventsFlow: StateFlow<List<com.peldetia.core.data.emergency.EmergencyEventDocument>>,
    private val contactsFlow: StateFlow<List<EmergencyContactUiState>>,
    private val onContactSelected: (String?) -> Unit,
    private val onConfirm: (String, String) -> Unit,
    private val onCallNow: () -> Unit,
    private val callStateFlow: StateFlow<EmergencyCallState>,
    private val onEndCall: () -> Unit,
    private val onRedial: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val messagesFlow: StateFlow<EmergencyContactMessageState>,
    private val onClearMessages: () -> Unit,
    private val alertsFlow: StateFlow<List<EmergencyAlertUiState>>,
    private val locationFlow: StateFlow<LocationPermissionState>,
    private val batteryFlow: StateFlow<BatteryTelemetryState>,
    private val networkFlow: StateFlow<NetworkTelemetryState>,
    private val sensorFlow: StateFlow<MotionSensorUiState>,
    private val onSensorChanged: (Boolean) -> Unit,
    private val onSensorPermission: (Boolean, Boolean) -> Unit,
    private val safetyCircleRepository: SafetyCircleRepository,
    private val familyEmergencyViewRepository: FamilyEmergencyViewRepository,
    private val familyFlow: StateFlow<FamilyEmergencyUiState>,
    private val onFamilyOpen: () -> Unit,
    private val sosEvents: Flow<Unit>,
    private val onSosHandled: (Any?) -> Unit,
    private val isEmergencyActive: Boolean,
    private val isLoggedIn: Boolean,
    private val navController: NavHostController,
    private val minWidth: Int,
    private val minHeight: Int,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val gap: Int,
    private val inset: Int,
    private val padding: Int,
    private val radius: Int,
) : ((Composer, Int) -> Unit) {
    // Does no work beyond forwarding; p1 and p2 come from whoever invokes this object and are
    // passed through unchanged as the last two arguments.
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional and follow constructor order exactly, from emergencyController
        // through radius. Adding, removing or reordering a field means changing this call at the
        // same position. Otherwise neighbouring parameters of equal type, such as the many () ->
        // Unit callbacks or minWidth through radius, could be swapped without any compile error.
        peldetiaNavHostLambda14(emergencyController, companionCoordinator, emergencyState, companionState, authRepository, onAccountAction, isDebug, emergencyProfileRepository, emergencyEventRepository, conversationRepository, conversationFlow, onOpenChat, onOpenSettings, isOnline, onBack, onDismiss, hasPendingRequest, pendingFlow, onRetry, statusFlow, profileFlow, onSignIn, onSignOut, networkStatus, settings, voiceIdController, userId, entitlementRepository, entitlementFlow, onPurchase, onRestore, eventsFlow, contactsFlow, onContactSelected, onConfirm, onCallNow, callStateFlow, onEndCall, onRedial, onMessage, messagesFlow, onClearMessages, alertsFlow, locationFlow, batteryFlow, networkFlow, sensorFlow, onSensorChanged, onSensorPermission, safetyCircleRepository, familyEmergencyViewRepository, familyFlow, onFamilyOpen, sosEvents, onSosHandled, isEmergencyActive, isLoggedIn, navController, minWidth, minHeight, maxWidth, maxHeight, gap, inset, padding, radius, p1, p2)
    }
}
