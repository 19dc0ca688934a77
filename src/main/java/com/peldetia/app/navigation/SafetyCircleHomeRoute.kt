/*
 * Builds the Safety Circle home screen for the current user by loading two pieces of state in the
 * background and wiring every screen action to a navigation call. The signed-in user id keys both
 * loaders, so a new id reloads the contacts and the circle plan. Until they finish, the screen
 * shows an empty contact list and a Checking plan marked as not loaded. Callbacks either navigate
 * to a fixed destination on navController or forward to the openSos, openChat and openSettings
 * lambdas supplied by the caller.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.safetycircle.CirclePlan
import com.peldetia.feature.safetycircle.SafetyCircleHomeScreen

/** Circle index — loads contacts + plan status, then renders the Safety Circle home. */
internal class SafetyCircleHomeRoute(
    private val authRepository: AuthRepository,
    private val profileRepository: EmergencyProfileRepository,
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val navController: NavHostController,
    private val openSos: () -> Unit,
    private val openChat: () -> Unit,
    private val openSettings: () -> Unit,
) {
    /**
     * Must run inside composition; the user id is re-read on every recomposition, but each
     * produceState block restarts only when its keys change.
     */
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                        val userId = authRepository.currentUserId()
                        // A null user id, a thrown lookup error and a null profile all end as an
                        // empty list, so the screen never sees a failure, only no contacts.
                        // Null until the first read finishes, so the screen can tell loading from empty.
                        val contacts by produceState<List<EmergencyContact>?>(null, userId) {
                            value = userId?.let { runCatching { profileRepository.getProfile(it) }.getOrNull()?.contacts } ?: emptyList()
                        }
                        // Holds the plan paired with whether the user has joined a circle, keyed on
                        // both the repository and the user id, so either changing triggers a refetch.
                        val (circlePlan, joinedCircle) = produceState(
                            initialValue = CirclePlan.Checking to false,
                            safetyCircleRepository,
                            userId,
                        ) {
                            // Checking until the lookups finish; with no repository or no user the
                            // pair becomes Unknown, false.
                            circleState(safetyCircleRepository, userId)
                        }.value
                        // canCreateCircle reflects whether a circle repository was supplied, while
                        // isSignedIn follows the id read above.
                        SafetyCircleHomeScreen(
                            signedIn = userId != null,
                            contacts = contacts.orEmpty(),
                            contactsLoaded = contacts != null,
                            circleReady = joinedCircle,
                            onSignIn = { navController.navigate(PeldetiaDestination.CreateAccount.route) },
                            onAddContact = { navController.navigate(PeldetiaDestination.AddContact.route) },
                            onEditContact = { id -> navController.navigate(PeldetiaDestination.ContactEdit.routeFor(id)) },
                            onOpenQuickActions = { navController.navigate(PeldetiaDestination.QuickActions.route) },
                            onOpenPeldetiaPlus = { navController.navigate(PeldetiaDestination.Paywall.route) },
                            onOpenFamilyPlan = { navController.navigate(PeldetiaDestination.CircleMembers.route) },
                            plan = circlePlan,
                            onFinishSignIn = { navController.navigate(PeldetiaDestination.JoinedCircle.route) },
                            onBack = { navController.backOrHome() },
                            onSos = openSos,
                            onTabSelected = { tab -> when (tab) {
                                // popBackStack returns false when Home is not on the back stack;
                                // in that case Home is pushed as a new destination.
                                PeldetiaTab.Home -> if (!navController.popBackStack(PeldetiaDestination.Home.route, inclusive = false)) navController.navigate(PeldetiaDestination.Home.route)
                                PeldetiaTab.Chat -> openChat()
                                PeldetiaTab.Circle -> Unit   // already here
                                PeldetiaTab.Profile -> openSettings()
                            } },
                            onOpenFamilyFriends = { navController.navigate(PeldetiaDestination.FamilyFriends.route) },
                            onOpenSafetyFeatures = { navController.navigate(PeldetiaDestination.SafetyFeatures.route) },
                        )
    }
}
