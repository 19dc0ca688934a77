/*
 * Asks the intent provider to interpret a spoken transcript and passes the resulting intent to the
 * emergency reporter; any other outcome is dropped silently.
 */
package com.peldetia.app

import com.peldetia.core.ai.IntentProvider
import com.peldetia.core.ai.VoiceInterpretationOutcome
import com.peldetia.core.voice.VoiceEmergencyIntentReporter

internal suspend fun reportVoiceTranscript(
    provider: IntentProvider,
    transcript: String,
    reporter: VoiceEmergencyIntentReporter,
) {
    val outcome = provider.interpret(transcript)
    if (outcome is VoiceInterpretationOutcome.Interpreted) {
        reporter.reportVoiceIntent(outcome.intent)
    }
}
