/*
 * Suspends the caller until the entrance value has sprung to 1f.
 */
package com.peldetia.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Springs the tip into place.
 */
internal suspend fun animateHandsFreeTipEntrance(entrance: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets it overshoot slightly before settling.
    entrance.animateTo(
        targetValue = 1f,
        animationSpec =
            spring(
                dampingRatio = 0.72f,
                stiffness = Spring.StiffnessMediumLow,
            ),
    )
}
