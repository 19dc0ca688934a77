/*
 * Reads the current user id each time this composes and either shows the profile form for that id
 * or, when nobody is signed in, forwards to Home at once. One finishOnboarding lambda serves both
 * the form's Continue and that fallback, so both paths end the same way.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.feature.onboarding.EmergencyProfileScreen

/**
 * Optional emergency-profile step of the onboarding tour. On continue it lands on
 * Home and clears the whole back stack; skip goes back. Guarded against running
 * signed-out.
 */
class EmergencyProfileContent(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val profileRepository: EmergencyProfileRepository,
) {
    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Read directly during composition; a null id selects the fallback branch below.
        val signedInUserId = authRepository.currentUserId()
        val finishOnboarding: () -> Unit = {
            navController.navigate(PeldetiaDestination.Home.route) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
        // Navigating is a side effect, so the fallback runs it from a LaunchedEffect keyed on
        // Unit, once on entering composition rather than on every recomposition.
        if (signedInUserId == null) {
            // Without a signed-in user there is no profile to edit; go straight to Home.
            LaunchedEffect(Unit) { finishOnboarding() }
        } else {
            // Skip only pops back to the location-permission step and does not finish onboarding.
            EmergencyProfileScreen(
                profileRepository = profileRepository,
                userId = signedInUserId,
                onSaved = finishOnboarding,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
