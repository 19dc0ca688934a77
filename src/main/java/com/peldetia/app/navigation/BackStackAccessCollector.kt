/*
 * Enforces account access on every destination the back stack lands on. Routes that are absent or
 * listed in OPEN_WITHOUT_ACCOUNT pass. For all others accessFor picks the state, sending
 * unverified users to email verification and signed-out users to Welcome.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the NavBackStackEntry flow.
 */
internal class BackStackAccessCollector(
    private val authRepository: AuthRepository,
    private val navController: NavHostController
) : FlowCollector<NavBackStackEntry> {
    override suspend fun emit(value: NavBackStackEntry) {
        val route = value.destination.route ?: return
        if (route in OPEN_WITHOUT_ACCOUNT) return
        when (accessFor(authRepository)) {
            Access.Ready -> Unit
            Access.Unverified -> {
                // Without this check, the VerifyEmail entry created by the navigation below would
                // be handled again here and trigger another navigation.
                if (route != PeldetiaDestination.VerifyEmail.route) {
                    navController.navigate(PeldetiaDestination.VerifyEmail.routeFor(false)) {
                        // Popping up to and including the graph root empties the back stack, so
                        // Back cannot return to a guarded screen.
                        popUpTo(navController.graph.id) {
                            inclusive = true
                        }
                        launchSingleTop = true
                    }
                }
            }
            Access.SignedOut -> navController.navigate(PeldetiaDestination.Welcome.route) {
                popUpTo(navController.graph.id) {
                    inclusive = true
                }
                launchSingleTop = true
            }
        }
    }
}
