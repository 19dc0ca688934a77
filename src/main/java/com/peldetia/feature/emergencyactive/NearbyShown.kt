/*
 * The closed set of things the nearby section can show, where only Progress carries data, an
 * emergency-service flow state.
 */
package com.peldetia.feature.emergencyactive

import com.peldetia.core.emergencyengine.EmergencyServiceFlowState

internal sealed interface NearbyShown {
    data object Places : NearbyShown
    data object NeedsLocation : NearbyShown
    data object NotFound : NearbyShown
    data object NoNumbers : NearbyShown
    data class Progress(val state: EmergencyServiceFlowState) : NearbyShown
}
