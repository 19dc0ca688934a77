/*
 * Builds the list animation specs once for each reduce-motion setting and gives them to list items
 * as a ListItemMotion.
 */
package com.peldetia.feature.companion

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.peldetia.designsystem.PeldetiaAnimated
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * Motion specs for list item transitions, gated on reduce-motion.
 *
 * - [fadeIn]/[placement]/[fadeOut]: null when reduce-motion is enabled.
 * - [resize]: always set; a snap when reduce-motion is enabled.
 */
class ListItemMotion(
    val fadeIn: FiniteAnimationSpec<Float>?,
    val placement: FiniteAnimationSpec<IntOffset>?,
    val fadeOut: FiniteAnimationSpec<Float>?,
    val resize: FiniteAnimationSpec<IntSize>,
)

/** Motion specs for list transitions, gated on system reduce-motion. */
@Composable
fun rememberListItemMotion(): ListItemMotion {
    val reduce = rememberIsReduceMotionEnabled()
    // Keyed on the flag, so switching reduce-motion rebuilds the specs, while other recompositions
    // reuse the same instances.
    return remember(reduce) {
        if (reduce) {
            ListItemMotion(fadeIn = null, placement = null, fadeOut = null, resize = snap())
        } else {
            // Durations are in milliseconds: items fade out in 180, faster than the 280 fade-in,
            // move over 300 and resize over 260.
            ListItemMotion(
                fadeIn = tween(280, easing = PeldetiaMotion.easingEntrance),
                placement = tween<IntOffset>(
                    300,
                    easing = PeldetiaMotion.easingEntrance,
                ),
                fadeOut = tween(180, easing = PeldetiaMotion.easingGentle),
                resize = tween<IntSize>(PeldetiaAnimated.RESIZE_MILLIS, easing = PeldetiaMotion.easingEntrance),
            )
        }
    }
}
