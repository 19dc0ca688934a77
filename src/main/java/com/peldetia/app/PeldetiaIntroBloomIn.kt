/*
 * Waits out an index-based delay, then springs the bloom value to 1 with a bouncy 0.5 damping.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

// Each item blooms in, staggered by its index.
private suspend fun bloomIn(index: Int, bloom: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 270 ms; index 0 starts at once.
    delay(index * 90L)
    bloom.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow))
}
