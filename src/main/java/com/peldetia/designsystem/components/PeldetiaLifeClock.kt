/*
 * Turns a per-frame millisecond timestamp into an animated face pose: breathing, head sway and
 * tilt, a lagging hair tilt, a listening lean, blinks and mouth shapes. Each call to poseAt
 * advances private schedules and eased values using the time since the previous call. The caller
 * must therefore pass non-decreasing times from a single timeline. wordStarted feeds real speech
 * timing into the same word state that poseAt reads for the mouth.
 */
package com.peldetia.designsystem.components

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * The clock that derives Peldetia's life motion (breath, sway, tilt, blinks and
 * mouth) from the animation time and the [PeldetiaAction].
 *
 * The caller passes milliseconds every frame; [seed] seeds the internal
 * random source, so tests can drive it with explicit seeds.
 */
class PeldetiaLifeClock(seed: Long = Random.nextLong()) {

    /**
     * Every random draw comes from this source, so the same seed and the same sequence of calls
     * reproduce the same poses.
     */
    private val random = Random(seed)

    /**
     * A negative value marks that no frame has been sampled yet, so the first poseAt call uses a
     * step of zero.
     */
    private var lastMillis = -1L

    private var nextBlinkAt = -1L
    private var blinkStartedAt = NEVER
    private var secondBlinkAt = NEVER

    private var nextIdleAt = -1L
    private var idleStartedAt = NEVER
    private var idleSize = 0f

    private var lastWordAt = NEVER
    private var lastRealWordAt = NEVER
    private var speakingSince = NEVER
    private var wordCount = 0

    /**
     * These offsets are drawn once per instance, so two clocks built with different seeds sway out
     * of step.
     */
    private val swayPhase1 = random.nextDouble(0.0, 2 * PI)
    private val swayPhase2 = random.nextDouble(0.0, 2 * PI)

    // `lean` eases toward a 0/1 target; `hairTilt` trails the total tilt
    // with a lag.
    private var lean = 0f
    private var tiltOffset = 0f
    private var hairTilt = 0f

    /**
     * True while the face is mid-event (speaking, or eyes not fully open).
     */
    var busy: Boolean = false
        private set

    /** Records the start of a real spoken word at [nowMillis]. */
    fun wordStarted(nowMillis: Long) {
        // lastRealWordAt alone holds off placeholder words; lastWordAt also restarts the mouth
        // animation.
        lastRealWordAt = nowMillis
        lastWordAt = nowMillis
        wordCount++
    }

    /**
     * Sample the life figures at [nowMillis] (milliseconds).
     * [emergency] suppresses idle motions, the listening lean and the
     * state tilt.
     */
    fun poseAt(
        nowMillis: Long,
        action: PeldetiaAction,
        liveliness: PeldetiaLiveliness,
        emergency: Boolean,
    ): PeldetiaLifePose {
        // Still returns the neutral pose without touching the clock.
        if (liveliness == PeldetiaLiveliness.Still) return PeldetiaLifePose.Still

        // The step is clamped to 0..100 ms, so a pause or a backwards jump cannot make the eased
        // values overshoot.
        val dt =
            if (lastMillis < 0L) 0L else (nowMillis - lastMillis).coerceIn(0L, 100L)
        lastMillis = nowMillis
        // Both schedules start lazily from the first sampled time. The first blink comes after
        // 1.5–4 s and later gaps are 3–7 s.
        if (nextBlinkAt < 0L) nextBlinkAt = nowMillis + random.nextLong(1500L, 4000L)
        if (nextIdleAt < 0L) nextIdleAt = nowMillis + random.nextLong(IDLE_MIN_MILLIS, IDLE_MAX_MILLIS)
        val scale = if (liveliness == PeldetiaLiveliness.Calm) 0.5f else 1f

        val phase = 2 * PI * nowMillis
        // The formula ((x % 1) + 1) % 1 wraps negative values into [0, 1) as well; for example,
        // -0.25 becomes 0.75.
        val breathPhase = ((nowMillis.toDouble() / BREATH_PERIOD_MILLIS) +
            sin(phase / 23000.0) * 0.35 / (2 * PI)).let { ((it % 1.0) + 1.0) % 1.0 }.toFloat()
        // Breath cycle of 3800 ms, slowly modulated by a 23 s wave.
        var breath = breathShape(phase = breathPhase)
        var sway = (
            scale * MAX_SWAY_DEG *
                (sin(phase / 11000.0 + swayPhase1) * 0.6 + sin(phase / 17300.0 + swayPhase2) * 0.4)
            ).toFloat()

        // Rare idle thought: Full only, never during emergency or any
        // non-idle action. Scheduled in real time, executed only while idle.
        val idleAllowed =
            liveliness == PeldetiaLiveliness.Full &&
                !emergency &&
                action == PeldetiaAction.Idle
        // The next idle time advances even when idle is not allowed, so a missed idle thought is
        // skipped rather than deferred.
        if (nowMillis >= nextIdleAt) {
            if (idleAllowed) {
                idleStartedAt = nowMillis
                idleSize = random.nextDouble(0.3, 0.7).toFloat() * (if (random.nextBoolean()) 1f else -1f)
            }
            nextIdleAt = nowMillis + random.nextLong(IDLE_MIN_MILLIS, IDLE_MAX_MILLIS)
        }
        // With idleStartedAt at NEVER this is hugely negative and the bump is skipped. At 900 ms,
        // idleT is 0.5, so sway gains the full idleSize.
        val idleT = (nowMillis - idleStartedAt) / IDLE_TILT_MILLIS
        if (idleT in 0f..1f) {
            val bump = sin(PI * idleT).toFloat()
            sway += idleSize * bump * bump
        }
        // Frame-rate-independent easing: a 16 ms step moves about 5% of the way toward the target,
        // and a 100 ms step moves about 28%.
        val eased = 1f - exp(-dt.toDouble() / EASE_MILLIS).toFloat()
        val listeningTarget = if (!emergency && action == PeldetiaAction.Listening) 1f else 0f
        val tiltTarget =
            when {
                emergency -> 0f
                action == PeldetiaAction.Processing -> THINKING_TILT_DEG
                action == PeldetiaAction.Listening -> LISTENING_TILT_DEG
                else -> 0f
            } * scale

        lean += (listeningTarget - lean) * eased
        tiltOffset += (tiltTarget - tiltOffset) * eased
        val totalTilt = sway + tiltOffset
        hairTilt += (totalTilt - hairTilt) * (1f - exp(-dt.toDouble() / HAIR_LAG_MILLIS).toFloat())

        // Real words come from wordStarted(). When no real word has arrived
        // for 600 ms, placeholder words are generated every 280 ms.
        val speaking = action == PeldetiaAction.Speaking
        if (speaking) {
            if (speakingSince == NEVER) speakingSince = nowMillis
            // Say speaking starts at 0 with no real words: placeholders fire at 601 ms and then
            // every 280 ms. A real word at 1000 ms holds them off until after 1600 ms.
            if (nowMillis - maxOf(lastRealWordAt, speakingSince) > NO_WORDS_FALLBACK_MILLIS &&
                nowMillis - lastWordAt >= FALLBACK_WORD_MILLIS
            ) {
                lastWordAt = nowMillis
                wordCount++
            }
        } else {
            speakingSince = NEVER
        }
        val sinceWord = nowMillis - lastWordAt
        // A negative gap means wordStarted was stamped later than this frame, so the mouth stays
        // closed.
        val wordLift = if (speaking && sinceWord >= 0L) wordLift(sinceWord) * scale else 0f
        val mouth =
            if (!speaking || sinceWord < 0L) {
                PeldetiaMouth.Closed
            } else {
                when {
                    sinceWord < 45L -> PeldetiaMouth.Small
                    // Every third word, counting real and placeholder words together, shows Round
                    // instead of Open.
                    sinceWord < 125L ->
                        if (wordCount % 3 == 2) PeldetiaMouth.Round else PeldetiaMouth.Open
                    sinceWord < 200L -> PeldetiaMouth.Small
                    else -> PeldetiaMouth.Closed
                }
            }

        if (nowMillis >= nextBlinkAt) {
            blinkStartedAt = nowMillis
            secondBlinkAt =
                if (random.nextFloat() < DOUBLE_BLINK_CHANCE) nowMillis + BLINK_MILLIS + 120L else NEVER
            nextBlinkAt = nowMillis + random.nextLong(BLINK_MIN_GAP_MILLIS, BLINK_MAX_GAP_MILLIS)
        }
        if (secondBlinkAt != NEVER && nowMillis >= secondBlinkAt) {
            blinkStartedAt = secondBlinkAt
            secondBlinkAt = NEVER
        }
        val sinceBlink = nowMillis - blinkStartedAt
        val eyes =
            when {
                // The three windows span exactly BLINK_MILLIS: 20 ms half, 80 ms closed, 25 ms
                // half.
                sinceBlink in 0L..19L -> PeldetiaEyes.Half
                sinceBlink in 20L..99L -> PeldetiaEyes.Closed
                sinceBlink in 100L..124L -> PeldetiaEyes.Half
                else -> PeldetiaEyes.Open
            }

        busy = speaking || eyes != PeldetiaEyes.Open
        return PeldetiaLifePose(
            breath = breath * scale,
            headTiltDeg = totalTilt.coerceIn(-MAX_TILT_DEG, MAX_TILT_DEG),
            hairTiltDeg = hairTilt.coerceIn(-MAX_TILT_DEG, MAX_TILT_DEG),
            lean = lean,
            bob = wordLift,
            eyes = eyes,
            mouth = mouth,
        )
    }

    companion object {
        const val MAX_TILT_DEG = 1.2f
        private const val MAX_SWAY_DEG = 0.5
        private const val EASE_MILLIS = 300.0
        private const val HAIR_LAG_MILLIS = 250.0
        private const val BREATH_PERIOD_MILLIS = 3800.0
        private const val IDLE_MIN_MILLIS = 4000L
        private const val IDLE_MAX_MILLIS = 9000L
        private const val IDLE_TILT_MILLIS = 1800f
        private const val LISTENING_TILT_DEG = -0.3f
        private const val THINKING_TILT_DEG = 0.6f
        private const val FALLBACK_WORD_MILLIS = 280L
        private const val NO_WORDS_FALLBACK_MILLIS = 600L
        private const val DOUBLE_BLINK_CHANCE = 0.2f
        const val BLINK_MAX_GAP_MILLIS = 7000L
        const val BLINK_MIN_GAP_MILLIS = 3000L
        const val BLINK_MILLIS = 125L
        /**
         * A quarter of Long.MIN_VALUE leaves room for now minus NEVER without overflow, while
         * still lying far outside every time window.
         */
        private const val NEVER = Long.MIN_VALUE / 4

    }
}
