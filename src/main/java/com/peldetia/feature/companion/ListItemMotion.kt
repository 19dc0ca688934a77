package com.peldetia.feature.companion

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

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
