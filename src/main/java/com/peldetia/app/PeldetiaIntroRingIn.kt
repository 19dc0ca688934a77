/*
 * Suspends until the ring value reaches 1 over a fixed 520 ms tween.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// The ring draws itself in.
private suspend fun ringIn(ring: Animatable<Float, AnimationVector1D>) {
    ring.animateTo(1f, tween(520))
}
