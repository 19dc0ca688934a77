/*
 * Asks the emergency controller to mark the user safe, and runs the callback only if that call
 * succeeds.
 */
package com.peldetia.feature.emergencyactive

import com.peldetia.core.uistate.EmergencyController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markSafeAndNotify(
    emergencyController: EmergencyController,
    onMarkedSafe: () -> Unit,
) {
    val result = emergencyController.markSafe()
    if (result.isSuccess) {
        // A failed result skips the callback, and the callback runs on the main dispatcher.
        withContext(Dispatchers.Main) { onMarkedSafe() }
    }
}
