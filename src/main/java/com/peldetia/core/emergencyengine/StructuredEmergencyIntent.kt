/*
 * What an utterance asks of the engine, as the intent providers parse it: whether it is an
 * emergency, the kind of help if one was named, how sure the provider is (0 to 1), the user's own
 * words, and whether the user asked for their location to be sent.
 */
package com.peldetia.core.emergencyengine

data class StructuredEmergencyIntent(
    val emergency: Boolean,
    val incidentType: IncidentType?,
    val confidence: Float,
    val userContext: String,
    val requestedLocation: Boolean,
)
