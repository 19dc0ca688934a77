/*
 * Builds the paywall destination's content. It uses repository availability, purchasability and
 * sign-in state to decide whether circle features can be offered, and it maps bottom-tab presses
 * to navigation. The unavailable message and the manage-circle callback come from overlapping
 * checks, but only the message depends on purchasability. Partner-school status is derived from
 * the current user's email.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.billing.isPartnerSchoolEmail
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.paywall.PaywallScreen

internal fun paywallScreenContent(
    entitlementRepository: EntitlementRepository,
    safetyCircleRepository: SafetyCircleRepository?,
    peldetiaPlusPurchasable: Boolean,
    authRepository: AuthRepository,
    navController: NavHostController,
    openChat: () -> Unit,
    openSettings: () -> Unit,
    openSos: () -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            val circleUnavailableMessage = when {
                // The checks run in order and the first match wins; for example, a missing
                // repository reports the version message even for a signed-out user on a build
                // where Peldetia+ isn't purchasable.
                safetyCircleRepository == null ->
                    "Peldetia+ isn't available in this version of the app."
                !peldetiaPlusPurchasable ->
                    "Peldetia+ isn't on sale yet."
                authRepository.currentUserId() == null ->
                    "Sign in first, so Peldetia+ is added to your account."
                else -> null
            }
            PaywallScreen(
                repository = entitlementRepository,
                circleUnavailableMessage = circleUnavailableMessage,
                onManageCircle = if (
                    safetyCircleRepository != null && authRepository.currentUserId() != null
                ) {
                    { navController.navigate(PeldetiaDestination.CircleMembers.route) }
                } else {
                    // A null value leaves the screen without a manage-circle action.
                    // Purchasability isn't checked here, so a signed-in user with the repository
                    // still gets this callback when Peldetia+ isn't on sale.
                    null
                },
                isPartnerSchool = isPartnerSchoolEmail(authRepository.currentUserEmail()),
                onBack = { navController.popBackStack() },
                onTab = { tab ->
                    when (tab) {
                        PeldetiaTab.Home -> {
                            // This pops back to an existing Home entry and keeps Home itself; it
                            // returns false when Home isn't on the back stack.
                            val popped = navController.popBackStack(
                                PeldetiaDestination.Home.route,
                                inclusive = false,
                            )
                            if (!popped) {
                                // A fresh Home is pushed only when the pop failed, so Home is
                                // never duplicated on the stack.
                                navController.navigate(PeldetiaDestination.Home.route)
                            }
                        }
                        PeldetiaTab.Chat -> openChat()
                        // The Circle tab just goes back one entry instead of navigating to a
                        // circle route.
                        PeldetiaTab.Circle -> navController.popBackStack()
                        PeldetiaTab.Profile -> openSettings()
                    }
                },
                onSos = openSos,
            )
        }
