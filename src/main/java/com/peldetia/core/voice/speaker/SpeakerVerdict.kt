/*
 * The three outcomes returned by SpeakerGate.decide and every SpeakerJudge.
 */
package com.peldetia.core.voice.speaker

enum class SpeakerVerdict {
    /** Almost certainly the owner. */
    OWNER,

    /** Almost certainly somebody else. */
    OTHER,

    /** There isn't enough to say. */
    UNSURE,
}
