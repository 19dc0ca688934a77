/*
 * Defines the callback the location flow uses to publish its state, and which supplies the
 * snapshot that run returns.
 */
package com.peldetia.core.location

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.LocationFlowState

fun interface LocationFlowReporter {
    /** Reports the given location flow state and returns the resulting snapshot or a failure. */
    suspend fun reportLocationFlow(state: LocationFlowState): Result<EmergencySnapshot>
}
