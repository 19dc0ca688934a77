/*
 * Turns the mascot's current action into a pose that Compose updates every frame. The composable
 * first settles on a liveliness level from the reduced-motion setting and the motion preference.
 * It then feeds spoken-word times into a remembered PeldetiaLifeClock and runs a frame loop that asks
 * that clock for a pose. breathShape and wordLift are plain curves built on smootherstep.
 */
package com.peldetia.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Composition-local flow of spoken-word events. Defaults to an empty flow so
 * a mascot without a speech source simply never lifts.
 */
val LocalPeldetiaSpokenWords = compositionLocalOf<Flow<Unit>> { emptyFlow() }

/**
 * Tick cadence while Peldetia is *busy*. Zero means every vsync.
 */
private const val BUSY_FRAME_INTERVAL_MILLIS = 0L

/** Target pose cadence while idle, to keep recomposition cost low. */
private const val FRAME_INTERVAL_MILLIS = 30L

/**
 * Ambient body-language for [action]: a frame loop that drives the pose from
 * an [PeldetiaLifeClock], with a forward lift on each spoken word. The pose stays
 * still when reduced motion or the still motion preference is on.
 */
@Composable
fun rememberPeldetiaLife(action: PeldetiaAction): State<PeldetiaLifePose> {
    val prefs = LocalPeldetiaMascotPreferences.current
    // Reduced motion wins over the preference, so the level is Still even when the preference is
    // Full.
    val liveliness = when {
        rememberIsReduceMotionEnabled() ||
            prefs.motion == PeldetiaMotionMode.Still -> PeldetiaLiveliness.Still
        prefs.motion == PeldetiaMotionMode.Calm -> PeldetiaLiveliness.Calm
        else -> PeldetiaLiveliness.Full
    }
    val emergencyActive = LocalPeldetiaEmergencyInProgress.current
    val words = LocalPeldetiaSpokenWords.current

    // Both values are remembered, so a restart of the pose loop keeps the clock and the last pose.
    val clock = remember { PeldetiaLifeClock() }
    val pose = remember { mutableStateOf(PeldetiaLifePose.Still) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // This key list leaves out action and liveliness, so word collection keeps running while the
    // pose loop restarts.
    LaunchedEffect(words, clock) {
        words.collect { clock.wordStarted(System.nanoTime() / 1_000_000) }
    }

    LaunchedEffect(action, liveliness, emergencyActive, lifecycle) {
        // Still writes the resting pose once and starts no frame loop.
        if (liveliness == PeldetiaLiveliness.Still) {
            pose.value = PeldetiaLifePose.Still
            return@LaunchedEffect
        }
        // Gate on STARTED: backgrounded screens drop their whole frame loop
        // instead of running recompositions.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The first comparison always passes, and dividing by 4 keeps the subtraction from
            // overflowing Long.
            var lastPoseMillis = Long.MIN_VALUE / 4
            while (true) {
                withFrameNanos { frameNanos ->
                    val nowMillis = frameNanos / 1_000_000
                    // Busy frames update every vsync; idle frames throttle to
                    // keep recomposition cost low.
                    val interval = if (clock.busy) {
                        BUSY_FRAME_INTERVAL_MILLIS
                    } else {
                        FRAME_INTERVAL_MILLIS
                    }
                    // With the idle interval of 30 ms, frames at 0, 16 and 33 ms publish only at 0
                    // and 33, since 16 < 30 and 33 ≥ 30.
                    if (nowMillis - lastPoseMillis >= interval) {
                        lastPoseMillis = nowMillis
                        pose.value = clock.poseAt(nowMillis, action, liveliness, emergencyActive)
                    }
                }
            }
        }
    }
    return pose
}

// Asymmetric breath: inhale over the first 40% of the cycle, exhale over the
// next 45%, then rest. Smootherstep edges so inhale/exhale turn around gently.
internal fun breathShape(phase: Float): Float {
    // Phase 0 gives -1, 0.40 gives +1, and from 0.85 on it holds -1. For example, p = 0.20 gives
    // smootherstep(0.5) = 0.5, which yields 0.
    val p = phase.coerceIn(0f, 1f)
    return when {
        p < 0.40f -> -1f + 2f * smootherstep(p / 0.40f)
        p < 0.85f -> 1f - 2f * smootherstep((p - 0.40f) / 0.45f)
        else -> -1f // she rests between breaths
    }.coerceIn(-1f, 1f)
}

// Forward-up lift that rises over 70 ms on a spoken word, then eases back over
// the following 180 ms.
internal fun wordLift(sinceWord: Long): Float {
    // A negative value, where the word is stamped after the frame, returns 0. For example, 35
    // gives 0.5, 70 peaks at 1, and 160 gives 1 - smootherstep(0.5) = 0.5.
    if (sinceWord < 0 || sinceWord >= 250) return 0f
    return if (sinceWord < 70) smootherstep(sinceWord / 70f)
    else 1f - smootherstep((sinceWord - 70f) / 180f)
}

/**
 * This is 6t⁵ - 15t⁴ + 10t³ written in Horner form. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, with
 * flat slopes at both ends.
 */
private fun smootherstep(x: Float): Float {
    val t = x.coerceIn(0f, 1f)
    return t * t * t * (t * (t * 6f - 15f) + 10f)
}
