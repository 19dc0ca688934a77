/*
 * Composes the safety-circle lookup destination by passing CircleLookup its repository, the
 * current user id, settings and navigation callbacks. Unlike the other destinations, it does not
 * branch on sign-in: the possibly null user id goes straight through. CircleLookup also receives a
 * household-resolving lambda, so it decides whether and when getOrCreateOwnedHousehold is called.
 * Tab switching and opening SOS use callbacks supplied by the caller.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.components.PeldetiaTab

/** The safety-circle lookup destination. */
private class CircleLookupContent(
    private val safetyCircleRepository: SafetyCircleRepository,
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val profileRepository: EmergencyProfileRepository,
    private val settings: PeldetiaSettings,
    private val circleSubpageTabs: (PeldetiaTab) -> Unit,
    private val openSos: () -> Unit,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        updateTransition: AnimatedContentScope,
        entry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // This trace section is closed by the same runtime check at the end of invoke.
        if (isTraceInProgress()) {
            traceEventStart(
                -1245863029,
                `$changed`,
                -1,
                "com.peldetia.app.navigation.PeldetiaNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PeldetiaNavHost.kt:1449)",
            )
        }
        // The resolver takes the repository as a parameter instead of capturing
        // safetyCircleRepository, so it acts on whichever repository CircleLookup passes in. Back
        // pops this entry, and upgrade pushes the paywall route on top of it. The display name
        // comes from rememberProfileName, evaluated with the same composer before CircleLookup
        // runs.
        CircleLookup(
            repository = safetyCircleRepository,
            userId = authRepository.currentUserId(),
            resolveOwnedHouseholdId = { repository: SafetyCircleRepository, ownerId: String ->
                repository.getOrCreateOwnedHousehold(ownerId)
            },
            onBack = { navController.popBackStack() },
            onUpgrade = { navController.navigate(PeldetiaDestination.Paywall.route) },
            myName = rememberProfileName(authRepository, profileRepository, `$composer`, 0),
            settings = settings,
            onSwitchTab = circleSubpageTabs,
            onOpenSos = openSos,
            composer = `$composer`,
            changed = PeldetiaSettings.`$stable` shl 18,
            default = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
