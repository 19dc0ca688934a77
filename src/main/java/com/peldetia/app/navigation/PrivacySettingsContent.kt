/*
 * Builds the privacy settings destination by passing the account email, feature flags and
 * callbacks to the screen. Accounts count as online only when a circle repository was supplied.
 * Account deletion passes through unchanged as a suspending call that returns an outcome, so the
 * screen decides how to report the result. The log-out and back callbacks are remembered, so their
 * identities stay stable across recompositions.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.app.screens.settings.PrivacySettingsScreen
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository

/**
 * Wires [PrivacySettingsScreen]: the signed-in account email, the companion-AI gating flag, and
 * the "Delete account" action as a single suspending callback.
 */
internal class PrivacySettingsContent(
    private val authRepository: AuthRepository,
    private val companionAiAvailable: Boolean,
    /** When non-null, the screen describes the online account. */
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val nearbyLookupAvailable: Boolean,
    private val navController: NavHostController,
    /** Opens this installed app's settings page. */
    private val onOpenAppSettings: () -> Unit,
    private val onDeleteAccount: suspend () -> DeleteAccountOutcome,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Signing out clears the whole back stack and lands on Welcome.
        val onLogOut: () -> Unit = remember(authRepository, navController) {
            {
                // logOut is called before navigate, so navigation to Welcome starts only after the
                // log-out call has returned.
                authRepository.logOut()
                navController.navigate(PeldetiaDestination.Welcome.route) {
                    // Popping up to the graph's own id with inclusive set to true removes every
                    // entry, so Back from Welcome cannot return to settings or any earlier screen.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
        val onBackFromHub: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The email is read again on every recomposition rather than remembered, so the screen
        // shows whatever the repository reports at that moment.
        PrivacySettingsScreen(
            signedInEmail = authRepository.currentUserEmail(),
            smartRepliesConfigured = companionAiAvailable,
            accountsOnline = safetyCircleRepository != null,
            nearbyLookupConfigured = nearbyLookupAvailable,
            onSignOut = onLogOut,
            onOpenSystemSettings = onOpenAppSettings,
            onBack = onBackFromHub,
            onDeleteAccount = onDeleteAccount,
        )
    }
}
