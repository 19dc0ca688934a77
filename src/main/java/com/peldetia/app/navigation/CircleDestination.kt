/*
 * Hosts the circle screen by handing CircleLookup the circle repository, the current user id, a
 * loader for the joined household id (or, for ownCircle, the owned one), and back and paywall
 * navigation. The loader is a suspend lambda remembered once, and CircleLookup calls it with a
 * repository and user id of its own choosing. Settings, tab selection and SOS opening come
 * straight from the constructor.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.components.PeldetiaTab

/**
 * Círculo — wraps [CircleLookup].
 */
internal class CircleDestination(
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val settings: PeldetiaSettings,
    private val circleSubpageTabs: (PeldetiaTab) -> Unit,
    private val openSos: () -> Unit,
    private val ownCircle: Boolean = false,
    private val myName: String? = null,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The id is read on every composition without the Access.Ready check that
        // JoinCircleDestination applies.
        val uid = authRepository.currentUserId()
        // Remembered with no keys, so a single instance lives as long as this destination stays
        // composed. It takes the repository and id as parameters, so it captures no state.
        val lookUpHousehold = remember<suspend (SafetyCircleRepository, String) -> String?> {
            { repo, userId -> if (ownCircle) repo.getOrCreateOwnedHousehold(userId) else repo.getJoinedHouseholdId(userId) }
        }
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        // Navigates with default options, so each call pushes a new Paywall entry onto the back
        // stack.
        val openPaywall = remember(navController) {
            {
                navController.navigate(PeldetiaDestination.Paywall.route)
                Unit
            }
        }
        CircleLookup(
            repository = safetyCircleRepository,
            userId = uid,
            lookUp = lookUpHousehold,
            onBack = onBack,
            onSos = openSos,
            settings = settings,
            onTab = circleSubpageTabs,
            onOpenPeldetiaPlus = openPaywall,
            myName = myName,
        )
    }
}
