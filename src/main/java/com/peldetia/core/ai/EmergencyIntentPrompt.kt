/*
 * Builds the instruction and the response schema for turning one spoken transcript into a
 * structured emergency intent. The schema's fields match StructuredIntentJson one to one, so the
 * reply parses with parseStructuredIntent.
 */
package com.peldetia.core.ai

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The incident classes the model may name, spelled as the IncidentType constants so that
 * parseStructuredIntent can map them back with valueOf.
 */
private val INCIDENT_TYPES = listOf("FIRE", "MEDICAL", "POLICE", "RESCUE", "OTHER")

/** Builds the prompt that asks the model to classify [transcript] as an emergency intent. */
fun buildEmergencyIntentPrompt(transcript: String): String =
  """
    |You read what a person in the Philippines said to the Peldetia safety app after its wake word. They may
    |speak English, Tagalog, or Taglish. Decide whether they are reporting an emergency happening now.
    |
    |- emergency: true only when they describe or ask for help with a real, current emergency; false for
    |  questions, tests, jokes, or talk about the past.
    |- incidentType: FIRE (fire, smoke), MEDICAL (injury, illness, not breathing), POLICE (crime, violence,
    |  threat), RESCUE (flood, earthquake, trapped, drowning), or OTHER when it is an emergency of no clear
    |  class; leave it out when there is no emergency.
    |- confidence: how sure you are, from 0 to 1.
    |- userContext: one short sentence, in their words, of what is happening.
    |- requestedLocation: true when they ask for their location to be sent or shared.
    |
    |What they said: "$transcript"
  """.trimMargin()

/** The Gemini `responseSchema` for the intent reply, one property per StructuredIntentJson field. */
fun emergencyIntentResponseSchema(): JsonElement = buildJsonObject {
  put("type", "OBJECT")
  putJsonObject("properties") {
    putJsonObject("emergency") { put("type", "BOOLEAN") }
    putJsonObject("incidentType") {
      put("type", "STRING")
      put("nullable", true)
      putJsonArray("enum") { INCIDENT_TYPES.forEach { add(it) } }
    }
    putJsonObject("confidence") { put("type", "NUMBER") }
    putJsonObject("userContext") { put("type", "STRING") }
    putJsonObject("requestedLocation") { put("type", "BOOLEAN") }
  }
  // Only the two fields without a default in StructuredIntentJson are required.
  putJsonArray("required") {
    add("emergency")
    add("confidence")
  }
}
