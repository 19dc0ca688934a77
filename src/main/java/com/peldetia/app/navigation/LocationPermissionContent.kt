/*
 * Shows the location-permission consent step. It recomposes whenever the permission state flow
 * emits and hands the request and settings actions to the host. Continue pushes the emergency
 * profile on top, while Skip pops back to the screen that pushed this one, which after a verified
 * sign-up is the account form.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.permissions.PermissionState
import com.peldetia.feature.onboarding.LocationPermissionScreen

import kotlinx.coroutines.flow.StateFlow

/**
 * Location-permission consent screen, followed by the emergency profile.
 */
class LocationPermissionContent(
    private val locationPermissionState: StateFlow<PermissionState>,
    private val onRequestLocationPermission: () -> Unit,
    private val onOpenAppSettings: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // collectAsState starts from the flow's current value, so the first frame already reflects
        // the permission state instead of waiting for an emission.
        val locationState by locationPermissionState.collectAsState()
        LocationPermissionScreen(
            state = locationState,
            onRequestPermission = onRequestLocationPermission,
            onOpenSettings = onOpenAppSettings,
            onContinue = { navController.navigate(PeldetiaDestination.EmergencyProfile.route) },
            onBack = { navController.popBackStack() },
        )
    }
}
