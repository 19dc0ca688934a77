/*
 * Turns each voice pipeline phase into the orb state of the same name. The when has no else
 * branch, so a newly added phase will not compile until it is mapped here.
 */
package com.peldetia.feature.companion

import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaVoiceState

/** How the orb should read while the voice loop is in [this] phase. Total: every phase maps. */
fun VoicePipelinePhase.toPeldetiaVoiceState(): PeldetiaVoiceState = when (this) {
    VoicePipelinePhase.IDLE -> PeldetiaVoiceState.IDLE
    VoicePipelinePhase.LISTENING -> PeldetiaVoiceState.LISTENING
    VoicePipelinePhase.PROCESSING -> PeldetiaVoiceState.PROCESSING
    VoicePipelinePhase.SPEAKING -> PeldetiaVoiceState.SPEAKING
}
