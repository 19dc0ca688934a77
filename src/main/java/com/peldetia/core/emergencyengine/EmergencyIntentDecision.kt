/*
 * The engine's answer to a voice intent: Confirmed when it was taken as an emergency, or
 * NeedsClarification when the user has to be asked again. Both carry the intent they answer.
 */
package com.peldetia.core.emergencyengine

sealed interface EmergencyIntentDecision {
    val intent: StructuredEmergencyIntent

    data class Confirmed(override val intent: StructuredEmergencyIntent) : EmergencyIntentDecision

    data class NeedsClarification(override val intent: StructuredEmergencyIntent) : EmergencyIntentDecision
}
