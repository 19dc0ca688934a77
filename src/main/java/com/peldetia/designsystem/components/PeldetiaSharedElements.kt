/*
 * Supplies Compose modifiers that attach shared-element, bounds-morph, circle-reveal, rise-in and
 * press-scale animations to screen elements. The shared-element and bounds helpers read the
 * transition scope and navigation scope from two composition locals, and return the modifier
 * unchanged if either is null or reduce motion is on. The reveal helper needs only the navigation
 * scope's transition, while rise-in and press scale run their own animations through a graphics
 * layer. Every helper checks the reduce-motion setting before it builds any animation.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * App-wide shared-element plumbing for native morphing transitions.
 *
 * The host publishes its [SharedTransitionScope] (always) and its
 * `AnimatedContentScope` (only *inside* `composable {}` content) via
 * [LocalPeldetiaSharedTransition] / [LocalPeldetiaNavAnimation]. Feature screens then tag elements with
 * stable string keys:
 *  - [peldetiaSharedElement] for in-place matches (orb avatar, quiz option, button row).
 *  - [peldetiaSharedBounds] for shape morphs (full screen ⇄ floating dock, card expansion).
 *
 * Keys must match between the outgoing and incoming screen. When either scope is null the
 * shared-element helpers are no-ops, so the same screen code also works without a transition host.
 *
 * Reduce motion: when the native reduce-motion setting is on, the morphs vanish and the
 * surrounding cross-fade does the work.
 */

/** Published by the app `SharedTransitionLayout`; non-null whenever real shared transitions run. */
@OptIn(ExperimentalSharedTransitionApi::class)
public val LocalPeldetiaSharedTransition: ProvidableCompositionLocal<SharedTransitionScope?> =
 compositionLocalOf { null }

/** The current `NavHost` `AnimatedContentScope`, visible inside each `composable {}` entry. */
public val LocalPeldetiaNavAnimation: ProvidableCompositionLocal<AnimatedVisibilityScope?> =
 compositionLocalOf { null }

/**
 * Public so callers can time their own effects to the card morph, which uses this tween length
 * directly.
 */
public const val PELDETIA_MORPH_MILLIS: Int = 460

/** Emphasized cubic-bezier tween used for card bounds morphs. */
@OptIn(ExperimentalSharedTransitionApi::class)
private val CardMorph: BoundsTransform = BoundsTransform { _, _ ->
 tween(PELDETIA_MORPH_MILLIS, easing = PeldetiaMotion.easingStandard)
}

/**
 * Spring for in-place matches, so its length depends on distance rather than a fixed time, and a
 * matched element settles with a slight bounce.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
private val SoftLanding: BoundsTransform = BoundsTransform { _, _ ->
 spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)
}

/**
 * Tag this element with a shared [key] so it flies to/from the matching element on the destination
 * screen. Use for in-place matches (avatar, option, row).
 */
@Composable
@OptIn(ExperimentalSharedTransitionApi::class)
public fun Modifier.peldetiaSharedElement(key: String, shape: Shape = CircleShape): Modifier {
 // Each missing scope returns the receiver untouched, so screens outside a transition host still
 // render without errors.
 val shared = LocalPeldetiaSharedTransition.current ?: return this
 val scope = LocalPeldetiaNavAnimation.current ?: return this
 // Checked after both scopes, so with reduce motion on no shared content state is remembered and
 // only the outer cross-fade runs.
 if (rememberIsReduceMotionEnabled()) return this
 // `with(shared)` brings `sharedElement` and `rememberSharedContentState` into reach, since both
 // are members of `SharedTransitionScope`.
 return with(shared) {
  sharedElement(
   sharedContentState = rememberSharedContentState(key),
   animatedVisibilityScope = scope,
   boundsTransform = SoftLanding,
   clipInOverlayDuringTransition = OverlayClip(shape),
  )
 }
}

/** Tag this element with a shared [key] so its *bounds* morph between two shapes (e.g. screen ⇄ dock). */
@Composable
@OptIn(ExperimentalSharedTransitionApi::class)
public fun Modifier.peldetiaSharedBounds(key: String, shape: Shape): Modifier {
 val shared = LocalPeldetiaSharedTransition.current ?: return this
 val scope = LocalPeldetiaNavAnimation.current ?: return this
 if (rememberIsReduceMotionEnabled()) return this
 return with(shared) {
  // The fades swap the contents inside the morphing bounds: the old content is gone by 140 ms, and
  // the new content fades in from 80 ms to 280 ms, both well within the 460 ms bounds tween.
  // `RemeasureToBounds` lays the content out again at each intermediate size instead of scaling
  // it.
  sharedBounds(
   sharedContentState = rememberSharedContentState(key),
   animatedVisibilityScope = scope,
   enter = fadeIn(tween(200, delayMillis = 80)),
   exit = fadeOut(tween(140)),
   boundsTransform = CardMorph,
   resizeMode = SharedTransitionScope.ResizeMode.RemeasureToBounds,
   clipInOverlayDuringTransition = OverlayClip(shape),
  )
 }
}

/**
 * Reveal this element through an expanding circle from [center] (fractional coords).
 * A graphics-layer clip over the *incoming* route, so the outgoing screen shows from beneath
 * as the circle grows. Inside the nav scope only; under reduced motion no clip is applied and
 * the surrounding cross-fade does the work.
 */
@Composable
public fun Modifier.peldetiaCircleReveal(
 center: Offset = Offset(0.5f, 0.94f),
 millis: Int = 340,
): Modifier {
 val scope = LocalPeldetiaNavAnimation.current ?: return this
 if (rememberIsReduceMotionEnabled()) return this

 // Driven by the navigation entry's own transition, so the reveal stays in step with the route
 // change and needs no separate clock.
 val t = scope.transition
 // Only `PreEnter` maps to 0, so the circle grows from nothing to full on entry, and `Visible` and
 // `PostExit` both stay at 1, so an exiting screen is never clipped.
 val progress by t.animateFloat(
  transitionSpec = { tween(durationMillis = millis, easing = FastOutSlowInEasing) },
  label = "circleReveal",
 ) { if (it == EnterExitState.PreEnter) 0f else 1f }

 // Once fully revealed, the modifier drops the clipping layer, so the settled screen draws with no
 // clip.
 if (progress >= 1f) return this
 return graphicsLayer {
  clip = true
  shape = CircleRevealShape(progress, center)
 }
}

/**
 * Rise the whole screen in (a short lift + settle) on entry, e.g. after the circle reveal
 * (see [peldetiaCircleReveal]). Spring-driven; disabled when [enabled] is false or under
 * reduce-motion so the plain cross-fade does the work.
 */
@Composable
public fun Modifier.peldetiaRiseIn(enabled: Boolean): Modifier {
 if (!enabled || rememberIsReduceMotionEnabled()) return this
 // Remembered once per entry into composition and started by a `Unit`-keyed effect, so the lift
 // plays only when the element first appears, not on recomposition.
 val entryProgress = remember { Animatable(0f) }
 LaunchedEffect(Unit) {
  entryProgress.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow))
 }
 return graphicsLayer {
  val p = entryProgress.value
  // Progress p gives an offset of (1 − p) × 18 dp and a scale of 0.94 + 0.06p. At p = 0 that is 18
  // dp and 0.94, at 0.5 it is 9 dp and 0.97, and at 1 it is 0 and 1.0. The 0.72 damping can
  // overshoot 1 briefly.
  translationY = (1f - p) * 18.dp.toPx()
  val s = 0.94f + 0.06f * p
  scaleX = s
  scaleY = s
 }
}

/** Subtle press scale driven by collected interactions. Under reduce motion the element stays static. */
@Composable
public fun Modifier.peldetiaPressScale(interaction: MutableInteractionSource, pressedScale: Float = 0.97f): Modifier {
 if (rememberIsReduceMotionEnabled()) return this
 // True while the source reports an active press, so the target switches on press and release.
 val pressed = interaction.collectIsPressedAsState().value
 val scale by
 animateFloatAsState(
  targetValue = if (pressed) pressedScale else 1f,
  animationSpec = spring(dampingRatio = 0.6f, stiffness = Spring.StiffnessMedium),
  label = "pressScale",
 )
 // Reading the animated scale inside the layer block updates only the drawing layer each frame.
 // With the default 0.97, a press shrinks the element by 3% around its centre.
 return graphicsLayer {
  scaleX = scale
  scaleY = scale
 }
}

/**
 * Exit that keeps the outgoing screen in place, unchanged, while the incoming screen's reveal,
 * fade or rise plays over it. A near-invisible 500 ms fade (to 0.999) holds it for longer than any
 * of those (the reveal takes 340 ms); compose-animation keeps its own hold internal.
 */
public val ExitTransition.Companion.keepUntilTransitionsFinished: ExitTransition
 get() = fadeOut(tween(500), targetAlpha = 0.999f)
