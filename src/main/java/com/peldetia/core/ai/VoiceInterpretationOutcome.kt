/*
 * What an intent provider makes of a transcript: a structured intent, or no answer at all.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

sealed interface VoiceInterpretationOutcome {
    /** The transcript was read as [intent]. */
    data class Interpreted(val intent: StructuredEmergencyIntent) : VoiceInterpretationOutcome

    /** No provider could read the transcript: offline, failed, or nothing recognised. */
    data object Unavailable : VoiceInterpretationOutcome
}
