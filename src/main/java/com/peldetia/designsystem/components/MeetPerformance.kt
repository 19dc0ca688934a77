/*
 * Turns the letters of a streaming reply into a mouth shape and a beat pulse for each frame.
 * `heard` only latches the latest letter, so letters arriving between two frames overwrite each
 * other and only the last one is spoken. `frame` runs its steps in a fixed order: commit a due
 * in-between shape, then a due close, then speak the latched letter, then compute a half-sine beat
 * that feeds lean, rock and the two scale factors. All state is held in private fields shared by
 * these methods, so every call must come from one thread.
 */
package com.peldetia.designsystem.components

import kotlin.math.PI
import kotlin.math.sin

/**
 * Drives the mark's mouth and beat from the letters of a reply.
 *
 * Each frame takes the breathing pose and adds the mouth shape for the letters heard so far,
 * plus a short beat pulse that rocks and scales the mark.
 *
 * Not thread-safe; call it from a single frame loop.
 */
class MeetPerformance {

    // live state
    private var mouth      = PeldetiaMouth.Closed
    private var mouthSince = 0L
    private var mouthNext: PeldetiaMouth? = null   // the small in-between shape before a deep one
    private var mouthNextAt = 0L
    private var lastBeatAt = NEVER
    private var closeAt    = NEVER              // a word already ended; close the mouth
    private var lineRestart = true              // new stream: re-arm the greeting downbeat
    private var pendingLetter = NONE            // heard() latches one letter, frame() speaks it

    /**
     * A fresh line starts: drop the inter-word gate so the greeting downbeat can fire for
     * this stream. Call on the first delta of an assistant bubble.
     */
    fun startLine() { lineRestart = true }

    /**
     * Hear one letter of spoken text. Cheap: the letter is only latched here and spoken by
     * the next [frame], so per-letter deltas never enqueue a burst of mouth changes.
     */
    fun heard(letter: Char) { pendingLetter = letter.code }

    /**
     * One frame. [base] is the breathing [PeldetiaLifePose], [talking] whether a reply is live,
     * [lips] whether the mouth may speak, [nod] the strength of the beat's body motion.
     */
    fun frame(
        nowMillis: Long,
        base: PeldetiaLifePose,
        talking: Boolean,
        lips: Boolean,
        nod: Float,
    ): MeetFrame {
        // With lips off, no state advances and any latched letter waits; the base pose passes
        // through with no rock and unit scales.
        if (!lips) return MeetFrame(base, 0f, 1f, 1f) // still: never busier than the breathing

        // The reset happens on the first frame with lips allowed, not inside `startLine`.
        if (lineRestart) {
            lineRestart = false
            lastBeatAt = NEVER // the next letter opens the greeting
        }

        // commit any deep mouth-shape whose in-between gap has elapsed
        mouthNext.let { next ->
            if (next != null && nowMillis >= mouthNextAt) { mouth = next; mouthSince = nowMillis; mouthNext = null }
        }
        // a scheduled close — the word is over
        if (closeAt != NEVER && nowMillis >= closeAt) {
            closeAt = NEVER
            if (mouth != PeldetiaMouth.Closed) setMouth(PeldetiaMouth.Closed, nowMillis)
        }
        // a letter heard since the last frame — speak it now, at the frame's own clock
        if (pendingLetter != NONE) {
            letter(pendingLetter.toChar(), nowMillis)
            pendingLetter = NONE
        }
        // speech ended with the mouth still open: let the mouth come to rest
        if (!talking && mouth != PeldetiaMouth.Closed && mouthNext != PeldetiaMouth.Closed) {
            setMouth(PeldetiaMouth.Closed, nowMillis)
        }

        // the beat: a half sine wave over BEAT_MILLIS after each downbeat
        val sinceBeat = nowMillis - lastBeatAt
        // At 85 ms past a downbeat, sin(π/2) gives 1. With `nod` at 1 that makes lean 2.6, rock
        // 1.6 and punch 0.008, so the scales are 1.0032 and 0.992. At 170 ms the beat is back to
        // 0.
        val beat = if (talking && sinceBeat in 0..BEAT_MILLIS)
            sin(sinceBeat * PI / BEAT_MILLIS).toFloat() else 0f

        // scaled by the beat and the nod
        val rock  = 1.6f * nod * beat
        val punch = 0.008f * nod * beat

        return MeetFrame(
            base.copy(
                lean = beat * 2.6f * nod,
                mouth = mouth,
            ),
            rock,
            1f + 0.4f * punch,
            1f - punch,
        )
    }

    /** A letter arrived: shape the mouth and (at a downbeat) push the beat. */
    private fun letter(char: Char, now: Long) {
        // Vowels match first, so the range only catches consonants. Digits, spaces, punctuation
        // and non-ASCII letters all give `Closed`.
        val shape: PeldetiaMouth = when (char.lowercaseChar()) {
            'a','e','i' -> PeldetiaMouth.Open               // wide vowels open the mouth
            'o','u'     -> PeldetiaMouth.Round              // round vowels ask "o"
            in 'b'..'z' -> PeldetiaMouth.Small              // other letters part the lips slightly
            else        -> PeldetiaMouth.Closed             // anything else closes the mouth
        }
        // Taken before any change, because `setMouth` replaces `mouth`.
        val wasDeep = mouth == PeldetiaMouth.Open || mouth == PeldetiaMouth.Round
        when (shape) {
            PeldetiaMouth.Open, PeldetiaMouth.Round -> {
                closeAt = NEVER // a long sound holds the word open
                // Repeating a vowel already shown or pending does not restart the shape or its
                // hold time.
                if (shape != mouth && shape != mouthNext) setMouth(shape, now)
            }
            PeldetiaMouth.Small -> {
                // leaving an open shape for a small one waits for the open hold
                if (mouth != PeldetiaMouth.Small && (!wasDeep || now - mouthSince >= OPEN_HOLD_MILLIS)) {
                    setMouth(PeldetiaMouth.Small, now)
                }
            }
            PeldetiaMouth.Closed -> {
                // closing a freshly opened mouth waits for the hold, then shuts
                if (wasDeep && now - mouthSince < OPEN_HOLD_MILLIS) {
                    // With `Open` at 100 ms and a space at 140 ms, `closeAt` becomes 190 ms, and
                    // `frame` performs the close then.
                    closeAt = mouthSince + OPEN_HOLD_MILLIS
                } else {
                    setMouth(PeldetiaMouth.Closed, now)
                }
            }
        }
        // A vowel starts a new beat unless one started within BEAT_GAP_MILLIS.
        if ((shape == PeldetiaMouth.Open || shape == PeldetiaMouth.Round) && now - lastBeatAt > BEAT_GAP_MILLIS) {
            lastBeatAt = now
        }
    }

    /** Move to [next], passing through Small between Closed and an open or round shape. */
    private fun setMouth(next: PeldetiaMouth, now: Long) {
        val deep: (PeldetiaMouth) -> Boolean = { it == PeldetiaMouth.Open || it == PeldetiaMouth.Round }
        // Only `Closed`↔deep moves pass through `Small`. `frame` commits the target after 30 ms,
        // and all other moves are immediate.
        if ((mouth == PeldetiaMouth.Closed && deep(next)) || (deep(mouth) && next == PeldetiaMouth.Closed)) {
            mouth = PeldetiaMouth.Small
            mouthNext = next
            mouthNextAt = now + IN_BETWEEN_MILLIS
        } else {
            mouth = next
            mouthNext = null
        }
        // Reset again when `frame` commits `mouthNext`, so the hold counts from when the deep
        // shape became visible.
        mouthSince = now
    }

    private companion object {
        const val BEAT_MILLIS = 170L
        /** Vowels closer together than this are one beat, not many. */
        const val BEAT_GAP_MILLIS = 130L
        const val OPEN_HOLD_MILLIS = 90L
        const val IN_BETWEEN_MILLIS = 30L
        /**
         * A quarter of the minimum leaves headroom, so `now - NEVER` stays a large positive Long
         * for non-negative clocks. It lands outside the beat range and exceeds the beat gap.
         */
        const val NEVER: Long = Long.MIN_VALUE / 4 // far past: no beat or close is pending
        const val NONE = -1 // no letter pending
    }
}
