/*
 * Shows the family and friends list only when a user id is present; otherwise it shows a sign-in
 * prompt whose only action is going back. The id read on each composition picks the branch, and
 * both branches pop the back stack on back. Tab selection and SOS are forwarded to lambdas
 * supplied by the caller.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.safetycircle.FamilyFriendsScreen

/** Family & friends list — needs a signed-in account. */
internal class FamilyFriendsRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val profileRepository: EmergencyProfileRepository,
    private val circleSubpageTabs: (PeldetiaTab) -> Unit,
    private val openSos: () -> Unit,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                        // Nothing is remembered between compositions; the branch below is chosen
                        // from this value each time Content composes.
                        val userId = authRepository.currentUserId()
                        if (userId == null) {
                            CircleMessage(
                                text = "Sign in first, so the people you add are saved to your account.",
                                onBack = { navController.popBackStack() },
                            )
                        } else {
                            // The screen receives the repository and the checked non-null id
                            // instead of this route loading any data itself.
                            FamilyFriendsScreen(
                                profileRepository = profileRepository,
                                userId = userId,
                                onBack = { navController.popBackStack() },
                                onAddSomeone = { navController.navigate(PeldetiaDestination.AddContact.route) },
                                onEditContact = { id -> navController.navigate(PeldetiaDestination.ContactEdit.routeFor(id)) },
                                onTabSelected = circleSubpageTabs,
                                onSos = openSos,
                            )
                        }
    }
}
