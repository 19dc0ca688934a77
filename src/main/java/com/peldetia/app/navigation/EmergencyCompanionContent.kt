/*
 * Renders the Emergency Companion destination. It collects emergency snapshots, the smart-reply
 * quota and the wake-phrase setting as Compose state, derives the emergency and wake-phrase flags,
 * and passes them with tab and navigation callbacks into EmergencyCompanionScreen. It then watches
 * the coordinator's transcript and hands it, with the current user id, to the recorder.
 */
package com.peldetia.app.navigation

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import com.peldetia.feature.companion.EmergencyCompanionScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hosts the Emergency Companion screen inside the navigation graph, wiring its tab bar
 * and navigation callbacks, and records the transcript whenever it changes.
 */
class EmergencyCompanionContent(
    private val authRepository: AuthRepository,
    private val profileRepository: EmergencyProfileRepository,
    private val emergencySnapshots: Flow<EmergencySnapshot?>,
    private val refreshSmartReplies: () -> Unit,
    private val smartRepliesLeft: StateFlow<Int?>,
    private val settings: PeldetiaSettings,
    private val companionCoordinator: EmergencyCompanionCoordinator,
    private val companionAiAvailable: Boolean,
    private val navController: NavHostController,
    private val openSafetyCircle: () -> Unit,
    private val openSettings: () -> Unit,
    private val openListening: () -> Unit,
    private val openSos: () -> Unit,
    private val conversationRecorder: ConversationRecorder,
) {
    /**
     * Runs on every recomposition of the destination, so the permission check and the user id
     * lookup below are repeated each time.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Profile display name shown by the companion screen.
        val profileName = rememberProfileName(authRepository, profileRepository)
        // Starts as null, so emergencyActive is computed from a null state until the first
        // snapshot arrives.
        val snapshot by emergencySnapshots.collectAsState(initial = null)

        // Refresh the smart-reply quota once when the screen opens.
        LaunchedEffect(Unit) { RefreshSmartRepliesAction(refreshSmartReplies)(this) }
        val smartLeft by smartRepliesLeft.collectAsState()
        val emergencyActive = snapshot?.state in EMERGENCY_IN_PROGRESS
        val wakePhraseEnabled by settings.wakePhraseEnabled.collectAsState()
        // The permission is only queried while the wake phrase is enabled, so wakePhraseArmed
        // needs both the setting and the granted permission.
        val micGranted = if (wakePhraseEnabled) {
            ContextCompat.checkSelfPermission(LocalContext.current, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        } else false
        EmergencyCompanionScreen(
            coordinator = companionCoordinator,
            userDisplayName = profileName,
            companionAiAvailable = companionAiAvailable,
            emergencyActive = emergencyActive,
            onBack = { navController.backOrHome() },
            onTabSelected = { tab ->
                when (tab) {
                    // popBackStack returns false when Home is not on the back stack; in that case
                    // a fresh Home is pushed instead. Passing false keeps Home itself on the
                    // stack.
                    PeldetiaTab.Home -> navController.popBackStack(PeldetiaDestination.Home.route, false)
                        .let { popped -> if (!popped) navController.navigate(PeldetiaDestination.Home.route) }
                    // Chat is this screen's own tab, so selecting it does nothing.
                    PeldetiaTab.Chat -> Unit
                    PeldetiaTab.Circle -> openSafetyCircle()
                    PeldetiaTab.Profile -> openSettings()
                }
            },
            onOpenListening = openListening,
            onOpenSos = openSos,
            onOpenConversations = { navController.navigate(PeldetiaDestination.Conversations.route) },
            smartRepliesLeft = smartLeft,
            onUpgrade = {
                navController.navigate(PeldetiaDestination.SafetyFeatures.route) {
                    // Avoids stacking a second SafetyFeatures entry when it is already on top.
                    launchSingleTop = true
                }
            },
            wakePhraseArmed = wakePhraseEnabled && micGranted,
        )

        // Persist the conversation whenever the transcript size or the signed-in user changes.
        val transcript by companionCoordinator.transcript.collectAsState()
        val userId = authRepository.currentUserId()
        // Keyed on size rather than content, so the recorder runs once on entry and again whenever
        // the entry count changes (for example 3 to 4) or the user id changes. An in-place edit
        // that keeps the count does not trigger it.
        LaunchedEffect(transcript.size, userId) {
            conversationRecorder.record(userId, transcript)
        }
    }
}
