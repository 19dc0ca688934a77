/*
 * Wraps Compose's AnimatedVisibility and AnimatedContent so every show, hide and swap uses the
 * shared PeldetiaAnimated durations with PeldetiaMotion easings. Each wrapper asks
 * rememberIsReduceMotionEnabled during composition and builds its transitions from the answer,
 * giving either a fade with a height change or no animation at all. Because the durations are
 * constants, changing one retimes both wrappers together.
 */
package com.peldetia.designsystem

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Reduce Motion compliant animation wrappers. Content fades and grows in, it never slides;
 * resizing is height-only. Every wrapper here degrades to an immediate state change when
 * the user's Reduce Motion preference is on, so the rule is enforced once here instead of
 * at each call site.
 */
object PeldetiaAnimated {

    /** Fade-in duration. */
    const val FADE_IN_MILLIS: Int = 220

    /** Fade-out — slightly quicker than the entrance. */
    const val FADE_OUT_MILLIS: Int = 120

    /** Height-only resize duration. */
    const val RESIZE_MILLIS: Int = 260
}

/**
 * Shows or hides [content] without sliding: a fade combined with a height-only vertical
 * expand / shrink from the top. Under Reduce Motion the content appears / disappears
 * immediately.
 */
@Composable
fun PeldetiaAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Read on every composition; the enter and exit specs below are picked from this value at that
    // moment.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // Worked timing: an entrance fades over 220 ms while the height grows over 260 ms, so the
    // content is fully opaque 40 ms before it reaches full height. An exit fades out in 120 ms but
    // keeps shrinking until 260 ms. Anchoring at the top keeps the top edge still, so only the
    // bottom edge moves.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduceMotion) EnterTransition.None else
            fadeIn(
                animationSpec = tween(PeldetiaAnimated.FADE_IN_MILLIS, easing = PeldetiaMotion.easingEntrance),
            ) + expandVertically(
                animationSpec = tween(PeldetiaAnimated.RESIZE_MILLIS, easing = PeldetiaMotion.easingEntrance),
                expandFrom = Alignment.Top,
            ),
        exit = if (reduceMotion) ExitTransition.None else
            fadeOut(
                animationSpec = tween(PeldetiaAnimated.FADE_OUT_MILLIS, easing = PeldetiaMotion.easingGentle),
            ) + shrinkVertically(
                animationSpec = tween(PeldetiaAnimated.RESIZE_MILLIS, easing = PeldetiaMotion.easingGentle),
                shrinkTowards = Alignment.Top,
            ),
        content = content,
    )
}

/**
 * Swaps between layouts of possibly different height — a fade crossing a height-only
 * resize, never a horizontal slide. Under Reduce Motion the swap has no enter / exit
 * transition and the size snaps (see [PeldetiaAnimatedVisibility]).
 */
@Composable
fun <S> PeldetiaAnimatedSwap(
    targetState: S,
    modifier: Modifier = Modifier,
    contentKey: (S) -> Any? = { it },
    alignment: Alignment = Alignment.TopStart,
    content: @Composable AnimatedContentScope.(S) -> Unit,
) {
    val reduceMotion = rememberIsReduceMotionEnabled()
    // Keyed on reduceMotion so AnimatedContent keeps the same lambda across recompositions and
    // gets a new one only when the flag changes, which keeps the value captured inside current.
    val contentTransform: AnimatedContentTransitionScope<S>.() -> ContentTransform = remember(reduceMotion) {
        {
            // Under Reduce Motion, snap() makes the container jump straight to the new content's
            // size. Otherwise the 40 ms delay runs the incoming fade from 40 to 260 ms, so it ends
            // with the 260 ms resize, while the outgoing fade is done at 120 ms. clip = false lets
            // content draw past the bounds while the size catches up.
            if (reduceMotion) {
                (EnterTransition.None togetherWith ExitTransition.None).using(
                    SizeTransform(clip = false) { _, _ -> snap() },
                )
            } else {
                (fadeIn(
                    animationSpec = tween(
                        PeldetiaAnimated.FADE_IN_MILLIS,
                        delayMillis = 40,
                        easing = PeldetiaMotion.easingEntrance,
                    ),
                ) togetherWith fadeOut(
                    animationSpec = tween(PeldetiaAnimated.FADE_OUT_MILLIS, easing = PeldetiaMotion.easingGentle),
                )).using(
                    SizeTransform(clip = false) { _, _ ->
                        tween(PeldetiaAnimated.RESIZE_MILLIS, easing = PeldetiaMotion.easingEntrance)
                    },
                )
            }
        }
    }
    // A transition runs only when contentKey changes: with the default identity key, a targetState
    // equal to the old one starts no swap. The label names this transition in Compose tooling.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = contentTransform,
        contentAlignment = alignment,
        label = "PeldetiaAnimatedSwap",
        contentKey = contentKey,
        content = content,
    )
}
