/*
 * Suspending wrapper that hands one user message to the coordinator's single-turn runner.
 */
package com.peldetia.feature.companion

/**
 * Sends one user turn: runs a single companion turn with [text] on the [coordinator].
 */
suspend fun runSendTurn(
    coordinator: EmergencyCompanionCoordinator,
    text: String,
) {
    coordinator.runOneTurnWithText(text)
}
