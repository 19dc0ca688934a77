/*
 * Navigates only when all three conditions hold. Otherwise the function yields Unit, so both
 * branches have one type. For example, a pending tour with a null user id does nothing.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * When the welcome tour is still pending and a signed-in user who is not in an emergency is on
 * Home, hands off to the Meet Peldetia screen.
 */
internal fun meetPeldetiaRedirect(
    homeUserId: String?,
    homeInEmergency: Boolean,
    navController: NavHostController,
    welcomeTourPending: State<Boolean>,
) = if (welcomeTourPending.value && homeUserId != null && !homeInEmergency) {
    // launchSingleTop prevents stacking a second Meet Peldetia on itself.
    navController.navigate(PeldetiaDestination.MeetPeldetia.route) { launchSingleTop = true }
} else {
    Unit
}
