/*
 * Close action for a voice turn. It cancels the turn first, then pops back to the emergency
 * companion route and keeps that route on the stack.
 */
package com.peldetia.app.navigation

import androidx.navigation.NavHostController

internal class CloseVoiceTurn(
    private val onCancelVoiceTurn: () -> Unit,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        onCancelVoiceTurn()
        navController.popBackStack(
            route = PeldetiaDestination.EmergencyCompanion.route,
            inclusive = false,
        )
    }
}
