/*
 * Staggers entrance animations so that later steps start later, each easing to full over 420 ms.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Animates [t] to 1 after a delay staggered by [step].
 */
internal suspend fun animateStepEnter(step: Int, t: Animatable<Float, AnimationVector1D>) {
    // Step 0 waits 90 ms and step 2 waits 200 ms.
    delay(step * 55L + 90L)
    t.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
}
