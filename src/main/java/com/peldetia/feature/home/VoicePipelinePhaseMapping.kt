/*
 * Maps each voice pipeline phase to the design system's voice state of the same name.
 */
package com.peldetia.feature.home

import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaVoiceState

// One-way mapping: the pipeline's phase becomes the design system's voice state.
fun VoicePipelinePhase.toPeldetiaVoiceState(): PeldetiaVoiceState =
    when (this) {
        // The when has no else branch, so adding a pipeline phase stops this from compiling until
        // the new phase is mapped.
        VoicePipelinePhase.IDLE -> PeldetiaVoiceState.IDLE
        VoicePipelinePhase.LISTENING -> PeldetiaVoiceState.LISTENING
        VoicePipelinePhase.PROCESSING -> PeldetiaVoiceState.PROCESSING
        VoicePipelinePhase.SPEAKING -> PeldetiaVoiceState.SPEAKING
    }
