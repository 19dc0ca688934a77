/*
 * Lays out the Home screen's overlays inside a Box: three prompts pinned to the top-end corner
 * below the status bar, then the family alert layer. The check-in prompt reports whether it is
 * showing into remembered state. That flag is passed to the update prompt, which reports its own,
 * and the voice prompt gets whether either is showing. Prompt taps navigate through the shared
 * NavHostController.
 */
package com.peldetia.app.navigation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.peldetia.app.HomeCheckInPrompt
import com.peldetia.app.HomeUpdatePrompt
import com.peldetia.app.HomeVoicePrompt
import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.notifications.FamilyAlert

internal class HomeScreenOverlays(
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val authRepository: AuthRepository,
    private val settings: PeldetiaSettings,
    private val navController: NavHostController,
    private val voiceIdController: VoiceIdController,
    private val familyEmergencyViewRepository: FamilyEmergencyViewRepository?,
    private val onDismissFamilyAlert: (String) -> Unit,
    private val callEmergencyServices: () -> Unit,
    private val familyAlertList: State<List<FamilyAlert>>,
) {
    /**
     * Declared as a BoxScope extension so the modifiers can call align. The steps must stay in
     * this order because each visibility flag is declared before the later prompts read it.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Starts false and only changes through the check-in prompt's callback; remember keeps it
        // across recompositions.
        var showHomeCheckInPrompt by remember { mutableStateOf(false) }
        if (safetyCircleRepository != null) HomeCheckInPrompt(
            safetyCircleRepository,
            authRepository.currentUserId(),
            settings,
            { inCircle ->
                // Members already in a circle go to its member list, others to the join screen.
                navController.navigate(
                    if (inCircle) PeldetiaDestination.CircleMembers.route else PeldetiaDestination.JoinedCircle.route
                ) { launchSingleTop = true }
            },
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 8.dp),
            { showHomeCheckInPrompt = it },
        )
        var showHomeUpdatePrompt by remember { mutableStateOf(false) }
        HomeUpdatePrompt(
            settings,
            showHomeCheckInPrompt,
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 8.dp),
            { showHomeUpdatePrompt = it },
        )
        HomeVoicePrompt(
            voiceIdController,
            settings,
            showHomeCheckInPrompt || showHomeUpdatePrompt,
            {
                // launchSingleTop keeps a repeated tap from pushing a second copy when this route
                // is already on top of the back stack.
                navController.navigate(PeldetiaDestination.SettingsVoice.route) { launchSingleTop = true }
            },
            {
                navController.navigate(PeldetiaDestination.SettingsVoiceTeach.route) { launchSingleTop = true }
            },
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 8.dp),
        )
        // Reading value here subscribes this composition to the alert list, so a changed list
        // recomposes the overlay.
        FamilyAlerts(
            familyAlertList.value,
            familyEmergencyViewRepository,
            onDismissFamilyAlert,
            callEmergencyServices,
        )
    }
}
