/*
 * Decides, from two Compose states, whether the latest companion turn should open the chat.
 */
package com.peldetia.app.navigation

import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.feature.companion.CompanionTurnResult

/** Opens the chat for the last turn result unless the voice pipeline is speaking or the spoken reply was not aloud. */
internal suspend fun openChatWhenIdle(
    openChatOnce: () -> Unit,
    phase: androidx.compose.runtime.State<VoicePipelinePhase>,
    lastResult: androidx.compose.runtime.State<CompanionTurnResult?>,
) {
    if (phase.value == VoicePipelinePhase.SPEAKING) return
    // Nothing happens while the phase is SPEAKING or when no result exists yet.
    val result = lastResult.value ?: return
    // A Spoken result with aloud false is skipped. Spoken with aloud true, or any other result
    // type, opens the chat.
    if (result !is CompanionTurnResult.Spoken || result.aloud) {
        openChatOnce()
    }
}
