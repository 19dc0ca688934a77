/*
 * Holds the easing curves the animations share, and reports whether the system animator duration
 * scale is zero, so composables can skip motion.
 */
package com.peldetia.designsystem

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberIsReduceMotionEnabled(): Boolean {
    val contentResolver = LocalContext.current.contentResolver
    // Cached per content resolver; a missing setting defaults to 1f, so motion counts as enabled.
    return remember(contentResolver) {
        // 0f 表示系统关闭了所有动效
        Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/** Easing curves: standard for state changes, entrance for things arriving, gentle for exits. */
object PeldetiaMotion {
    val easingStandard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    /** Starts quick and settles slowly, so arrivals land softly. */
    val easingEntrance: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    /** A symmetric ease-in-out, for exits and ambient changes. */
    val easingGentle: Easing = EaseInOutSine
}
