package com.peldetia.core.voice

import com.peldetia.core.emergencyengine.EmergencyIntentDecision

/**
 * Result of a voice activation attempt, describing what was decided so the
 * caller can render the outcome without this layer touching UI or audio.
 */
sealed interface VoiceActivationResult {

    /**
     * The full pipeline completed and the emergency engine returned a
     * [decision].
     */
    data class Decision(val decision: EmergencyIntentDecision) : VoiceActivationResult

    /**
     * A wake phrase was detected and the remaining utterance was transcribed,
     * but the AI intent provider is unavailable. This is surfaced as a result
     * rather than a silent failure.
     */
    data object AiUnavailable : VoiceActivationResult
}
