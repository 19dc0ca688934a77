/*
 * Builds the onboarding intro destination's content. The get-started and create-account actions
 * both push the same create-account route without single-top, so each press adds another
 * back-stack entry.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.feature.onboarding.OnboardingIntroScreen

internal fun onboardingIntroContent(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            OnboardingIntroScreen(
                onGetStarted = {
                    navController.navigate(PeldetiaDestination.CreateAccount.route)
                },
                onCreateAccount = {
                    navController.navigate(PeldetiaDestination.CreateAccount.route)
                },
            )
        }
