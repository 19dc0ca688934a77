/*
 * Suspends while collecting back-stack entries into BackStackAccessCollector, so callers run it in
 * a dedicated coroutine.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository

internal suspend fun watchBackStack(
    authRepository: AuthRepository,
    navController: NavHostController,
) {
    navController.currentBackStackEntryFlow.collect(BackStackAccessCollector(authRepository, navController))
}
