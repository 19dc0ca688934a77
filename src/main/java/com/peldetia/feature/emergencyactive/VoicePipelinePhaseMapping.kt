/*
 * Converts a voice pipeline phase to the design system's voice state of the same name.
 */
package com.peldetia.feature.emergencyactive

import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaVoiceState

/** Maps [VoicePipelinePhase] to [PeldetiaVoiceState]. */
fun VoicePipelinePhase.toPeldetiaVoiceState(): PeldetiaVoiceState =
    when (this) {
        // With no else branch, every new phase must be mapped here before this compiles.
        VoicePipelinePhase.IDLE -> PeldetiaVoiceState.IDLE
        VoicePipelinePhase.LISTENING -> PeldetiaVoiceState.LISTENING
        VoicePipelinePhase.PROCESSING -> PeldetiaVoiceState.PROCESSING
        VoicePipelinePhase.SPEAKING -> PeldetiaVoiceState.SPEAKING
    }
