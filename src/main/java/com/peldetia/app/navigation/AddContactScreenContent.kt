/*
 * Composes the add-contact destination. On each pass it reads the signed-in user id and shows
 * either a sign-in prompt or the contact form. Back and open-circle both pop the back stack, and
 * upgrade pushes the paywall route. The profile repository feeds both the form and
 * rememberProfileName.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.feature.safetycircle.AddContactScreen

/** The "add a contact" destination; asks the user to sign in first when no one is signed in. */
private class AddContactScreenContent(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val profileRepository: EmergencyProfileRepository,
    private val safetyCircleRepository: SafetyCircleRepository,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * The navigation host calls this with an animation scope and a back-stack entry. Neither is
     * read here, so the output depends only on the sign-in state and the injected repositories.
     */
    override fun invoke(
        updateTransition: AnimatedContentScope,
        entry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The start and end calls use the same runtime check, so a trace section opened here is
        // always closed at the bottom of the method.
        if (isTraceInProgress()) {
            traceEventStart(
                658518153,
                `$changed`,
                -1,
                "com.peldetia.app.navigation.PeldetiaNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PeldetiaNavHost.kt:1416)",
            )
        }
        // The id is read directly on every pass rather than remembered, so a later recomposition
        // picks up a sign-in or sign-out.
        val userId = authRepository.currentUserId()
        if (userId == null) {
            // Each branch has its own replace group with a distinct key. Switching between
            // signed-out and signed-in therefore replaces the whole subtree instead of reusing
            // slots from a different composable.
            `$composer`.startReplaceGroup(506296527)
            CircleMessage(
                message = "Sign in first, so the people you add are saved to your account.",
                onBack = { navController.popBackStack() },
                composer = `$composer`,
                changed = 6,
            )
            // This must balance the startReplaceGroup above. An unmatched group would leave the
            // composer's group structure inconsistent.
            `$composer`.endReplaceGroup()
        } else {
            `$composer`.startReplaceGroup(506468081)
            // Because back and open-circle both pop this entry, finishing here returns the user to
            // whichever screen opened the form. The sender name comes from rememberProfileName,
            // which runs in this same composition before the form.
            AddContactScreen(
                repository = profileRepository,
                ownerId = userId,
                onBack = { navController.popBackStack() },
                onOpenCircle = { navController.popBackStack() },
                modifier = null,
                safetyCircleRepository = safetyCircleRepository,
                myName = rememberProfileName(authRepository, profileRepository, `$composer`, 0),
                onUpgrade = { navController.navigate(PeldetiaDestination.Paywall.route) },
                composer = `$composer`,
                changed = 0,
                default = 16,
            )
            `$composer`.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
