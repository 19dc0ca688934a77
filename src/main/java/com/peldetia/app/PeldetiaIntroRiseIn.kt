/*
 * Suspends while the rise value springs to 1; damping below 1 lets it overshoot slightly before
 * settling.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// The caller rises in on a soft spring.
private suspend fun riseIn(rise: Animatable<Float, AnimationVector1D>) {
    rise.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessLow))
}
