/*
 * Submits a heard voice intent to the engine and maps the result to a decision. Both activation
 * and an emergency already in progress confirm the intent, while a clarification result undoes the
 * incident recorded from that intent.
 */
package com.peldetia.app

import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.engine.VoiceIntentResult
import com.peldetia.core.emergencyengine.EmergencyIntentDecision
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import com.peldetia.core.voice.VoiceEmergencyIntentReporter
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The voice path into the emergency engine: records the heard incident, submits the structured
 * intent through [DefaultEmergencyController.submitVoiceIntent] and turns the engine's result
 * into a decision for the voice layer.
 */
internal class VoiceReporter(
    private val incident: EpisodeIncidentType,
    private val emergencyController: DefaultEmergencyController,
    private val chosenHelpKind: MutableStateFlow<IncidentType?>,
    private val answerHelpKind: (IncidentType) -> Unit
) : VoiceEmergencyIntentReporter {
    override suspend fun reportVoiceIntent(intent: StructuredEmergencyIntent): EmergencyIntentDecision {
        // Record the heard incident up front; the returned action is run if the intent
        // turns out to need clarification.
        val revertHeard = incident.heard(intent.incidentType)
        // The when is an expression with no else, so it covers every VoiceIntentResult case, and a
        // new result kind needs a branch here.
        return when (val result = emergencyController.submitVoiceIntent(intent)) {
            is VoiceIntentResult.Activated -> EmergencyIntentDecision.Confirmed(intent)
            is VoiceIntentResult.AlreadyInProgress -> {
                // An emergency is already running: a specific incident heard now answers the
                // "what kind of help" question, unless a kind was already chosen.
                val answered = intent.incidentType.takeUnless { it == IncidentType.OTHER }
                // An OTHER intent leaves answered null, so nothing is sent. A specific type is
                // passed to answerHelpKind only while chosenHelpKind is null, so an earlier choice
                // is kept.
                if (answered != null && chosenHelpKind.value == null) answerHelpKind(answered)
                EmergencyIntentDecision.Confirmed(intent)
            }
            is VoiceIntentResult.NeedsClarification -> {
                // Undoes the heard() recording so an unaccepted intent leaves no incident behind.
                // The engine's result.intent is then passed on, not the submitted one.
                revertHeard()
                EmergencyIntentDecision.NeedsClarification(result.intent)
            }
        }
    }
}
