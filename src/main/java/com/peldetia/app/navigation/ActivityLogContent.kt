/*
 * Builds the activity log destination by reading the current user id and turning that user's
 * emergency event stream into Compose state. It then hands the screen the list, a signed-in flag
 * and a back action. The list starts empty and is replaced by each value the repository's flow
 * emits while this composable stays in the composition.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.settings.ActivityLogScreen
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.core.data.repository.EmergencyEventRepository

/**
 * Wires [ActivityLogScreen]: loads the signed-in user's emergency events and tells the screen
 * whether anyone is signed in at all.
 */
internal class ActivityLogContent(
    private val authRepository: AuthRepository,
    private val emergencyEventRepository: EmergencyEventRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        val userId = authRepository.currentUserId()
        // Keying produceState on userId means a different id cancels the running collection and
        // starts a new one for that id.
        val events by produceState(initialValue = emptyList<EmergencyEventEntity>(), userId) {
            // No signed-in user: skip the query and keep the empty list.
            if (userId != null) emergencyEventRepository.observeByUser(userId).collect { value = it }
        }
        // remember keyed on navController keeps one lambda instance across recompositions, so the
        // screen gets the same callback each time.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ActivityLogScreen(
            events = events,
            signedIn = userId != null,
            onBack = onBack,
        )
    }
}
