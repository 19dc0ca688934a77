package com.peldetia.app.navigation

import com.peldetia.feature.companion.EmergencyCompanionCoordinator

/**
 * Runs one Emergency Companion turn for the given [utterance] via
 * [EmergencyCompanionCoordinator.runOneTurnWithText].
 */
suspend fun runCompanionTurn(
    coordinator: EmergencyCompanionCoordinator,
    utterance: String,
) = coordinator.runOneTurnWithText(utterance)
