/*
 * Renders the SOS help-choice screen and connects each choice either to a navigation call or to a
 * callback that the host supplies. A launched effect hands the emergency snapshot flow and the
 * controller to watchEmergencyNavigation for as long as this screen is shown. The contact
 * attempt count comes from mutable state that the caller owns.
 * The back, safety, family and quick-action callbacks are navigation lambdas remembered per
 * controller.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.feature.emergencyactive.SosHelpChoiceScreen
import kotlinx.coroutines.flow.Flow

/**
 * Assistente SOS — [SosHelpChoiceScreen] (escolha de ajuda antes do fluxo SOS).
 */
internal class SosChoiceDestination(
    private val sosChoiceAttempt: MutableState<Int>,
    private val navController: NavHostController,
    private val emergencySnapshots: Flow<EmergencySnapshot?>,
    private val startSos: (IncidentType) -> Unit,
    private val openChat: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on Unit, so the collection starts once when this destination enters composition
        // and is cancelled when it leaves, and recomposition never restarts it.
        LaunchedEffect(Unit) {
            watchEmergencyNavigation(emergencySnapshots, navController)
        }

        // Remembered against navController, so the screen keeps the same lambda instance across
        // recompositions, and only a new controller produces a new one.
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // Unit is the explicit last expression, so the lambda is typed () -> Unit instead
                // of returning popBackStack's Boolean.
                Unit
            }
        }
        // Reading the value during composition subscribes this composable to it, so a changed
        // attempt count recomposes the destination and passes the new number to the screen.
        val attempt = sosChoiceAttempt.value
        val toSafetyFeatures = remember(navController) {
            {
                navController.navigate(PeldetiaDestination.SafetyFeatures.route) {
                    // launchSingleTop stops a repeated tap from stacking a second copy of the
                    // destination when that destination is already on top.
                    launchSingleTop = true
                }
                Unit
            }
        }
        val toFamilyFriends = remember(navController) {
            {
                navController.navigate(PeldetiaDestination.FamilyFriends.route) {
                    launchSingleTop = true
                }
                Unit
            }
        }
        val toQuickActions = remember(navController) {
            {
                navController.navigate(PeldetiaDestination.QuickActions.route) {
                    launchSingleTop = true
                }
                Unit
            }
        }
        SosHelpChoiceScreen(
            startSos = startSos,
            contactAttempt = attempt,
            openSafetyFeatures = toSafetyFeatures,
            openChat = openChat,
            openFamilyFriends = toFamilyFriends,
            openQuickActions = toQuickActions,
            openBack = onBack,
        )
    }
}
