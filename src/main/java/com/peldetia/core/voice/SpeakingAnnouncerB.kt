/*
 * Adapts announceSpeaking into a () -> Unit, holding the speakingAnnounced flag, player and
 * onPhase callback used on each invoke.
 */
package com.peldetia.core.voice

import kotlin.jvm.internal.Ref

/** Function reference to the turn's `announceSpeaking` step. */
private class SpeakingAnnouncerB(
    private val speakingAnnounced: Ref.BooleanRef,
    private val player: GeminiLiveVoice.Player,
    private val onPhase: (VoicePipelinePhase) -> Unit,
) : () -> Unit {
    override fun invoke() {
        announceSpeaking(speakingAnnounced, player, onPhase)
    }
}
