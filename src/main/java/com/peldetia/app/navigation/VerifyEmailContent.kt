/*
 * Hosts the email-verification screen and routes on its outcome using the fresh argument that the
 * auth form puts into the VerifyEmail route. A verified fresh account continues into location
 * permission, any other verified user goes to Home, and signing out returns to Welcome.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.feature.onboarding.VerifyEmailScreen

/** Interstitial shown until the signed-in user's email is verified. */
class VerifyEmailContent(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val openSos: () -> Unit,
) {
    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle reads as false, so the screen then treats the user as an
        // existing account and sends them Home once verified.
        val fresh = entry.arguments?.getBoolean("fresh") ?: false
        VerifyEmailScreen(
            authRepository = authRepository,
            sendOnOpen = fresh,
            onVerified = {
                navController.navigate(
                    if (fresh) PeldetiaDestination.LocationPermission.route else PeldetiaDestination.Home.route,
                ) {
                    // Clearing the whole stack keeps back from leaving the next screen for this
                    // interstitial.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onUseDifferentAccount = {
                authRepository.logOut()
                navController.navigate(PeldetiaDestination.Welcome.route) {
                    // logOut runs before navigating, and the stack is cleared so back cannot reach
                    // screens of the signed-out user.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onEmergencyCall = openSos,
        )
    }
}
