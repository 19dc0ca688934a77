/*
 * Suspends until the foot value reaches 1 over a fixed 420 ms tween.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// The foot line fades in.
private suspend fun footIn(foot: Animatable<Float, AnimationVector1D>) {
    foot.animateTo(1f, tween(420))
}
