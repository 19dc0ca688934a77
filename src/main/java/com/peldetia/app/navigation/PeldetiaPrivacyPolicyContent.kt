/*
 * Shows the privacy policy as a navigation destination, and going back pops the back stack.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.app.screens.legal.LegalDocumentScreen
import com.peldetia.app.screens.legal.peldetiaPrivacyPolicy

@Composable
internal fun AnimatedContentScope.PeldetiaPrivacyPolicyContent(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Remembering keyed on navController keeps one onBack lambda across recompositions, so
    // LegalDocumentScreen gets the same callback until the controller instance changes.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    LegalDocumentScreen(document = peldetiaPrivacyPolicy, onBack = onBack)
}
