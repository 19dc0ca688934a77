package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.screens.settings.NotificationSettingsScreen

/** The notification settings entry. */
internal fun NotificationSettingsEntry(
    onOpenAppSettings: () -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NotificationSettingsScreen(
        onOpenSystemSettings = onOpenAppSettings,
        onBack = { navController.popBackStack() },
    )
}
