/*
 * Runs one companion voice turn after a 250 ms pause, then ends the live session and clears the
 * manual-turn flag however the turn ends.
 */
package com.peldetia.app

import com.peldetia.feature.companion.EmergencyCompanionCoordinator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun runVoiceTurn(
    companionCoordinator: EmergencyCompanionCoordinator,
    manualVoiceTurn: MutableStateFlow<Boolean>
) {
    try {
        // Short pause before the turn starts.
        delay(250)
        companionCoordinator.runOneTurn()
    } finally {
        // Always clear the turn state — even if the turn fails, the live session is released
        // and the manual-turn flag comes off so the next tap can start a turn.
        companionCoordinator.endLiveSession()
        // The finally block also runs on cancellation during the delay, when runOneTurn is
        // skipped.
        manualVoiceTurn.value = false
    }
}
