/*
 * Renders the welcome screen for its navigation destination and turns its three actions into
 * navigation. Begin reports completion and then opens onboarding. Login opens account creation.
 * SOS calls openSos directly.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.WelcomeScreen

internal class WelcomeDestinationContent(
    private val onWelcomeCompleted: () -> Unit,
    private val navController: NavHostController,
    private val loggingIntoExistingAccount: MutableState<Boolean>,
    private val openSos: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Login writes the caller-owned loggingIntoExistingAccount state before navigating, so it
        // already reads true when the account-creation destination is composed.
        WelcomeScreen(
            onGetStarted = {
                onWelcomeCompleted()
                navController.navigate(PeldetiaDestination.Onboarding.route)
            },
            onLogIn = {
                loggingIntoExistingAccount.value = true
                navController.navigate(PeldetiaDestination.CreateAccount.route)
            },
            onEmergencyCall = openSos,
        )
    }
}
