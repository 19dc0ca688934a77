/*
 * Wraps the announceSpeaking step as a no-argument function, capturing the flag, player and phase
 * callback it needs.
 */
package com.peldetia.core.voice

import kotlin.jvm.internal.Ref

/** Function reference to the turn's `announceSpeaking` step. */
private class SpeakingAnnouncerA(
    private val speakingAnnounced: Ref.BooleanRef,
    private val player: GeminiLiveVoice.Player,
    private val onPhase: (VoicePipelinePhase) -> Unit,
) : () -> Unit {
    override fun invoke() {
        announceSpeaking(speakingAnnounced, player, onPhase)
    }
}
