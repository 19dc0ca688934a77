/*
 * Adapts the voice ID controller to a function returning its judge; callers must handle null,
 * since the controller may have no judge at that moment.
 */
package com.peldetia.app

import com.peldetia.core.voice.speaker.SpeakerJudge

/**
 * The voice ID controller's speaker judge for the companion, or null when the controller has none.
 *
 * The controller is asked each time, so the companion always gets its current judge.
 */
internal class CompanionSpeakerJudge(private val controller: VoiceIdController) : () -> SpeakerJudge? {
    override fun invoke(): SpeakerJudge? = controller.judgeOrNull()
}
