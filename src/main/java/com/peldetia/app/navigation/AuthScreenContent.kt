/*
 * Hosts the create-account / log-in form as a navigation destination and picks where a successful
 * submit leads, using the shared loggingIntoExistingAccount flag to tell sign-up from log-in. A
 * submit takes one of three branches: an unverified email goes to Verify Email with the back stack
 * cleared, a verified log-in goes to Home, and a verified sign-up moves on to location permission.
 * Each branch reads the flag before resetting it, so the form reopens in sign-up mode next time.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.feature.onboarding.AccountMode
import com.peldetia.feature.onboarding.CreateAccountScreen

/** Create-account / log-in form. */
class AuthScreenContent(
    private val authRepository: AuthRepository,
    private val loggingIntoExistingAccount: MutableState<Boolean>,
    private val settings: PeldetiaSettings,
    private val onWelcomeCompleted: () -> Unit,
    private val navController: NavHostController,
    private val onGoogleSignIn: suspend () -> AuthResult,
    private val googleSignInAvailable: Boolean,
    private val openSos: () -> Unit,
    private val onSignedIn: () -> Unit = {},
) {
    /**
     * The animatedContentScope and back-stack entry are not used; the form is driven only by the
     * constructor values.
     */
    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // initialMode is read from the flag when this composes, so the flag must be set before
        // navigating here to open in log-in mode.
        CreateAccountScreen(
            repository = authRepository,
            // After sign-up the onboarding tour plays; after a log-in it's skipped.
            // An unverified email goes through Verify Email first.
            onSubmit = { signUp ->
                onSignedIn()
                // The form may have switched modes since it opened; the flag follows what it did.
                loggingIntoExistingAccount.value = !signUp
                if (!authRepository.currentUserEmailVerified()) {
                    // Captured before the flag is cleared below, so the Verify Email route still
                    // knows this was a sign-up. For example, a flag of false gives freshAccount
                    // true and routeFor(true).
                    val freshAccount = !loggingIntoExistingAccount.value
                    // Only a brand-new account plays the onboarding tour.
                    if (freshAccount) settings.setWelcomeTourPending(true)
                    if (loggingIntoExistingAccount.value) {
                        // A returning user has already been through the tour.
                        onWelcomeCompleted()
                    }
                    // Reset before navigating, matching the onBack reset, so a later visit
                    // defaults to sign-up.
                    loggingIntoExistingAccount.value = false
                    navController.navigate(PeldetiaDestination.VerifyEmail.routeFor(freshAccount)) {
                        // Popping up to the graph id inclusively empties the back stack, so back
                        // from Verify Email cannot return to this form.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                } else if (loggingIntoExistingAccount.value) {
                    // This branch is reached only for a verified log-in, which skips the tour and
                    // clears the stack on the way to Home.
                    loggingIntoExistingAccount.value = false
                    onWelcomeCompleted()
                    navController.navigate(PeldetiaDestination.Home.route) {
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                } else {
                    // A verified sign-up pushes location permission without popping, so that
                    // screen's Skip pops back to this form.
                    settings.setWelcomeTourPending(true)
                    navController.navigate(PeldetiaDestination.LocationPermission.route)
                }
            },
            // Back from the form pops it; reset the flag so a later visit to the form
            // defaults back to sign-up.
            onBack = {
                loggingIntoExistingAccount.value = false
                navController.popBackStack()
            },
            onGoogleSignIn = onGoogleSignIn,
            googleSignInAvailable = googleSignInAvailable,
            // Open in log-in mode when logging into an existing account.
            initialMode = if (loggingIntoExistingAccount.value) AccountMode.LOG_IN else AccountMode.SIGN_UP,
            onTerms = { navController.navigate(PeldetiaDestination.Terms.route) },
            onPrivacy = { navController.navigate(PeldetiaDestination.Privacy.route) },
            onSafetyAndCrisisSupport = openSos,
        )
    }
}
