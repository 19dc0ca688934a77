/*
 * Reports an emergency service flow state and returns the resulting snapshot wrapped in a Result.
 */
package com.peldetia.core.places

import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot

fun interface EmergencyServiceFlowReporter {
    suspend fun reportEmergencyServiceFlow(state: EmergencyServiceFlowState): Result<EmergencySnapshot>
}
