/*
 * Shows the invite-join screen for the code carried in the back stack entry, passing the signed-in
 * user's id and a display name when they are available. Three remembered lambdas drive the flow.
 * Leaving, which is also bound to system back, reports the invite as handled and then pops or
 * falls back to Home. Switching to login raises the shared flag and opens account creation. A
 * successful join reports the invite as handled and moves on to the joined screen.
 */
package com.peldetia.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.feature.safetycircle.JoinCircleScreen

/**
 * Convite — [JoinCircleScreen] + [BackHandler].
 */
internal class JoinCircleDestination(
    private val loggingIntoExistingAccount: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val safetyCircleRepository: SafetyCircleRepository?,
    private val profileRepository: EmergencyProfileRepository,
    private val onInviteHandled: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle or a missing code argument becomes an empty string, so the
        // screen always receives a non-null code.
        val code = entry.arguments?.getString("code") ?: ""
        // The id is passed only when accessFor reports Access.Ready; in any other state uid is
        // null, even if a user id exists.
        val uid = authRepository.currentUserId()
            .takeIf { accessFor(authRepository) == Access.Ready }
        // The name falls back in order: a non-blank profile name, then the part of the account
        // email before '@' if that part is non-blank, and otherwise null. For example, with no
        // profile name and an email whose local part is ana, the name is ana.
        val name = rememberProfileName(authRepository, profileRepository)
            ?.takeIf { it.isNotBlank() }
            ?: authRepository.currentUserEmail()?.substringBefore('@')
                ?.takeIf { it.isNotBlank() }

        val exitJoinCircle = remember(onInviteHandled, navController) {
            {
                // onInviteHandled runs before any navigation on every exit path, so the host
                // learns the invite is finished whether the user leaves or joins.
                onInviteHandled()
                if (!navController.popBackStack()) {
                    // Nothing left to pop: fall back to Home.
                    navController.navigate(PeldetiaDestination.Home.route) { launchSingleTop = true }
                }
                Unit
            }
        }
        // System back goes through the same exit lambda, so a back gesture also reports the invite
        // as handled instead of only popping.
        BackHandler { exitJoinCircle() }

        val switchToLogin = remember(loggingIntoExistingAccount, navController) {
            {
                // The flag is set before navigating so the account screen can read it when it
                // composes; this destination never resets it.
                loggingIntoExistingAccount.value = true
                navController.navigate(PeldetiaDestination.CreateAccount.route)
                Unit
            }
        }
        // Joined: drop the join screen from the back stack.
        val onCircleJoined = remember(onInviteHandled, navController) {
            {
                // The string the screen passes on join is ignored; only the fact that the join
                // succeeded matters here.
                _: String ->
                onInviteHandled()
                navController.navigate(PeldetiaDestination.JoinedCircle.route) {
                    // Because inclusive is true, JoinCircle itself is removed too, so back from
                    // JoinedCircle never lands on the invite again.
                    popUpTo(PeldetiaDestination.JoinCircle.route) { inclusive = true }
                }
                Unit
            }
        }
        JoinCircleScreen(
            rawCode = code,
            repository = safetyCircleRepository,
            uid = uid,
            displayName = name,
            onLoginInstead = switchToLogin,
            onGoHomeAfterJoin = onCircleJoined,
            onLeaveInviteFlow = exitJoinCircle,
        )
    }
}
