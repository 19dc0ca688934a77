/*
 * Represents the possible outcomes of a voice emergency request as a sealed type, so a `when` over
 * it must cover all three cases.
 */
package com.peldetia.core.data.engine

import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

sealed interface VoiceIntentResult {
    data class Activated(val state: EmergencyState) : VoiceIntentResult

    /**
     * Carries the parsed intent rather than an EmergencyState.
     */
    data class NeedsClarification(
        val intent: StructuredEmergencyIntent,
    ) : VoiceIntentResult

    data class AlreadyInProgress(
        val state: EmergencyState,
    ) : VoiceIntentResult
}
