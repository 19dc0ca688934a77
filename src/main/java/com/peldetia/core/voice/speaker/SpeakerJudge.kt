package com.peldetia.core.voice.speaker

/**
 * The thing that judges who is speaking. [VoiceId] implements it.
 */
interface SpeakerJudge {
    /**
     * Who speaks, according to a clip of 16 kHz mono [pcm].
     *
     * Returns UNSURE when there is no one to compare with or the clip cannot
     * be judged.
     */
    suspend fun judge(pcm: ShortArray): SpeakerVerdict
}
