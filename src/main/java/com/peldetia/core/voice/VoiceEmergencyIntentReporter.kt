/*
 * Declares the single suspending call that hands a structured emergency intent to the emergency
 * engine and returns its decision. VoiceActivationCoordinator calls it once per interpreted
 * transcript.
 */
package com.peldetia.core.voice

import com.peldetia.core.emergencyengine.EmergencyIntentDecision
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

/**
 * Minimal reporting boundary to the emergency decision engine. This layer only
 * forwards a structured intent for voice activation; the decision itself is
 * owned by the emergency engine. It is invoked only after a wake phrase and a
 * successfully interpreted structured intent.
 */
interface VoiceEmergencyIntentReporter {
    suspend fun reportVoiceIntent(intent: StructuredEmergencyIntent): EmergencyIntentDecision
}
