/*
 * Decides at startup whether to raise the permission primer flag, testing the emergency
 * controller's snapshot so the primer never appears during an active incident.
 */
package com.peldetia.app

import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
import com.peldetia.core.data.engine.DefaultEmergencyController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shows the permission primer unless an emergency is already in progress. Reading the current snapshot
 * gives up after two seconds, in which case the primer is shown.
 */
internal suspend fun offerStartupPermissions(
    activity: MainActivity,
    controller: DefaultEmergencyController,
) {
    val midIncident =
        withTimeoutOrNull(2000L) {
            // first() suspends until the flow emits once, and only that snapshot's state is
            // tested.
            controller.observeSnapshot().first()?.state in EMERGENCY_IN_PROGRESS
        } ?: false

    if (!midIncident) {
        // This only sets the flag to true and never clears it.
        activity.permissionPrimer.value = true
    }
}
