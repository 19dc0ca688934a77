/*
 * Builds the settings hub screen and wires its callbacks: a section tap navigates to that
 * section's settings route, back pops the stack, and tab taps either return to Home or call the
 * injected openers. The profile name, photo and email are gathered on each composition and passed
 * to SettingsScreen, along with a photo setter that writes straight to PeldetiaSettings.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.SettingsScreen
import com.peldetia.app.screens.settings.SettingsSection
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.components.PeldetiaTab

/** Settings hub. */
internal class SettingsRouteContent(
    private val authRepository: AuthRepository,
    private val profileRepository: EmergencyProfileRepository,
    private val settings: PeldetiaSettings,
    private val navController: NavHostController,
    private val openProfile: () -> Unit,
    private val openChat: () -> Unit,
    private val openSafetyCircle: () -> Unit,
    private val openSos: () -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val name = rememberProfileName(authRepository, profileRepository)
        // profilePhotoUri is collected as Compose state, so a new URI recomposes the screen with
        // the updated photo.
        val photoUri by settings.profilePhotoUri.collectAsState()
        // This value is read on each recomposition rather than observed, so a changed email only
        // appears after something else triggers a recomposition.
        val email = authRepository.currentUserEmail()
        // Keyed on settings, so the same callback object is kept across recompositions and rebuilt
        // only if a different PeldetiaSettings instance is passed in.
        val setPhoto = remember(settings) { ProfilePhotoUriSetter(settings) }
        SettingsScreen(userName = name, userEmail = email, profilePhotoUri = photoUri, onProfilePhotoPicked = setPhoto, onBack = { navController.popBackStack() }, onOpenSection = { section ->
            navController.navigate(
                when (section) {
                    SettingsSection.General -> PeldetiaDestination.SettingsGeneral.route
                    SettingsSection.Notifications -> PeldetiaDestination.SettingsNotifications.route
                    SettingsSection.Voice -> PeldetiaDestination.SettingsVoice.route
                    SettingsSection.Activity -> PeldetiaDestination.SettingsActivity.route
                    SettingsSection.Privacy -> PeldetiaDestination.SettingsPrivacy.route
                    SettingsSection.About -> PeldetiaDestination.SettingsAbout.route
                },
            )
        }, onOpenProfile = openProfile, onTabSelected = { tab ->
            when (tab) {
                PeldetiaTab.Home -> {
                    // popBackStack returns false when Home is not on the back stack, and only then
                    // is a new Home entry pushed. Otherwise the entries above Home are removed and
                    // Home is shown again.
                    if (!navController.popBackStack(PeldetiaDestination.Home.route, inclusive = false)) {
                        navController.navigate(PeldetiaDestination.Home.route)
                    }
                }
                PeldetiaTab.Chat -> openChat()
                PeldetiaTab.Circle -> openSafetyCircle()
                // Selecting Profile does nothing from this screen.
                PeldetiaTab.Profile -> Unit
            }
        }, onSos = openSos)
    }
}
