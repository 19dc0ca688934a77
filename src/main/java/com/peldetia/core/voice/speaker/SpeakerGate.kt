/*
 * Turns voice-print similarity and measured speech time into a three-way verdict. Callers compute
 * cosine between a stored print and a fresh one, measure speechSeconds on the same PCM, and pass
 * both to decide. average builds the stored print from several prints, normalising each one first.
 * Every function is stateless and holds no shared data.
 */
package com.peldetia.core.voice.speaker

import kotlin.math.sqrt

/**
 * The pure speaker-ID decision. No Android, no ONNX: plain arithmetic on
 * voice-prints and PCM.
 *
 * A probabilistic judgement only says OWNER or OTHER when the similarity is
 * clearly on one side: two thresholds, and everything between them comes back
 * `UNSURE`.
 */
object SpeakerGate {
    /** OWNER at this cosine and up. */
    const val OWNER_FROM = 0.55f

    /** Below this, and with enough speech, it is OTHER. */
    const val OTHER_BELOW = 0.35f

    /** How much speech is needed before a low similarity may count as OTHER. */
    const val MIN_SPEECH_SECONDS = 1.5f

    /**
     * OWNER at or above [OWNER_FROM]; OTHER below [OTHER_BELOW] with at least
     * [MIN_SPEECH_SECONDS] of speech; UNSURE otherwise.
     */
    fun decide(similarity: Float, speechSeconds: Float): SpeakerVerdict = when {
        // The owner test runs first, so a high similarity wins even on a very short clip.
        similarity >= OWNER_FROM -> SpeakerVerdict.OWNER
        // Example: 0.2 with 2.0 s of speech is OTHER, 0.2 with 1.0 s is UNSURE, and 0.45 is UNSURE
        // however long the clip.
        similarity < OTHER_BELOW && speechSeconds >= MIN_SPEECH_SECONDS -> SpeakerVerdict.OTHER
        else -> SpeakerVerdict.UNSURE
    }

    /**
     * Cosine similarity of two voice-prints.
     *
     * @throws IllegalArgumentException if the voice-prints do not have the same size
     * @return between -1 and 1; 0 if either print is all zeros
     */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        require(a.size == b.size) { "voiceprints of different sizes" }
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        // Example: a = [1, 0] and b = [1, 1] give dot 1, na 1 and nb 2, so the result is 1 / (1 ×
        // 1.414) ≈ 0.707, which decide counts as OWNER.
        if (na == 0.0 || nb == 0.0) return 0f
        return (dot / (sqrt(na) * sqrt(nb))).toFloat()
    }

    /**
     * Renormalised average of several voice-prints: each print is normalised
     * first, so one noisy turn is outweighed by the good ones.
     *
     * @throws IllegalArgumentException if [prints] is empty
     */
    fun average(prints: List<FloatArray>): FloatArray {
        require(prints.isNotEmpty())
        val dim = prints[0].size
        val acc = FloatArray(dim)
        for (p in prints) {
            val n = norm(p)
            // norm returns 1 for an all-zero print, so that print adds nothing and nothing is
            // divided by zero. Every later print must be at least as long as the first.
            for (i in 0 until dim) acc[i] += p[i] / n
        }
        val length = norm(acc)
        return FloatArray(dim) { acc[it] / length }
    }

    /**
     * How many seconds of the clip are speech: the count of 30 ms frames whose
     * RMS exceeds [SPEECH_RMS], times 0.03.
     */
    fun speechSeconds(pcm: ShortArray, sampleRate: Int = 16_000): Float {
        // At the default 16 kHz a frame is 480 samples. A trailing partial frame is never counted,
        // so 16,000 samples give 33 frames and at most 0.99 s.
        val win = sampleRate * 30 / 1000
        var frames = 0
        var offset = 0
        while (offset + win <= pcm.size) {
            var sumSq = 0.0
            for (i in offset until offset + win) {
                val v = pcm[i].toDouble()
                sumSq += v * v
            }
            val rms = sqrt(sumSq / win)
            if (rms > SPEECH_RMS) frames++
            offset += win
        }
        return frames * 0.03f
    }

    /** Euclidean length, or 1 when it is zero so dividing by it is safe. */
    private fun norm(v: FloatArray): Float {
        var s = 0.0
        for (x in v) s += x * x
        val n = sqrt(s).toFloat()
        return if (n > 0f) n else 1f
    }

    /** RMS above which a frame counts as speech. */
    private const val SPEECH_RMS = 500.0
}
