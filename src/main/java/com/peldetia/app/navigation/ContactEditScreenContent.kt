/*
 * Shows the contact editor for the signed-in user, using the position given in the back-stack
 * entry's "index" argument. Back and done both pop the back stack, so saving and cancelling leave
 * the screen in the same way.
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
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.feature.onboarding.ContactEditScreen

/** Edits the emergency contact named by the "index" route argument; shows nothing when no one is signed in. */
private class ContactEditScreenContent(
    private val authRepository: AuthRepository,
    private val profileRepository: EmergencyProfileRepository,
    private val navController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        updateTransition: AnimatedContentScope,
        entry: NavBackStackEntry,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // This trace section is closed by the matching check at the end of the method.
        if (isTraceInProgress()) {
            traceEventStart(
                -293672438,
                `$changed`,
                -1,
                "com.peldetia.app.navigation.PeldetiaNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PeldetiaNavHost.kt:1432)",
            )
        }
        val userId = authRepository.currentUserId()
        // A missing bundle, a missing argument or non-numeric text such as "abc" all give null,
        // while "2" gives 2. In those failure cases the editor receives a null index.
        val index = entry.arguments?.getString("index")?.toIntOrNull()
        // With no signed-in user nothing is composed at all. Unlike the add-contact destination,
        // this leaves a blank screen with no back action of its own.
        if (userId != null) {
            ContactEditScreen(
                repository = profileRepository,
                ownerId = userId,
                index = index,
                onBack = { navController.popBackStack() },
                onDone = { navController.popBackStack() },
                modifier = null,
                composer = `$composer`,
                changed = 0,
                default = 32,
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
