/*
 * Effect body that starts a voice turn once the microphone check passes and records the permission
 * in shared state. The requested flag acts as a latch that must be reset before another turn can
 * start.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StartVoiceTurnEffect(
    private val isMicPermitted: () -> Boolean,
    private val onStartVoiceTurn: () -> Unit,
    private val micPermitted: MutableState<Boolean>,
    private val requested: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without permission nothing changes, and micPermitted is not set back to false here.
        if (!isMicPermitted()) return
        micPermitted.value = true
        // Start at most one voice turn per request.
        if (!requested.value) {
            requested.value = true
            onStartVoiceTurn()
        }
    }
}
