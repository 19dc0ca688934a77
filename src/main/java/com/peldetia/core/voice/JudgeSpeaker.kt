/*
 * Hands raw microphone bytes to the speaker judge as one suspending call.
 */
package com.peldetia.core.voice

import com.peldetia.core.voice.speaker.SpeakerJudge
import com.peldetia.core.voice.speaker.SpeakerVerdict

/**
 * Converts little-endian 16-bit PCM to samples and judges the speaker; fails closed to
 * [SpeakerVerdict.UNSURE] when the judge fails to run.
 */
private suspend fun judgeSpeaker(pcm: ByteArray, judge: SpeakerJudge): SpeakerVerdict {
    // The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x34, 0xFF give
    // 0xFF34 = -204; an odd trailing byte is ignored.
    val samples = ShortArray(pcm.size / 2) { i ->
        ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort()
    }
    return runCatching { judge.judge(samples) }.getOrDefault(SpeakerVerdict.UNSURE)
}
