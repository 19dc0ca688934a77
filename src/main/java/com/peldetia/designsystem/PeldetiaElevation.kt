/*
 * Adds warm-tinted drop shadows through Modifier.shadow, taking the tint from PeldetiaTheme.colors,
 * so it has to be applied during composition. The button variant only passes a smaller elevation
 * and the pill shape to the same function.
 */
package com.peldetia.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Warm-toned, unclipped shadow: ambient = cocoa-ink 10%, spot = cocoa-ink 18%.
 */
@Composable
fun Modifier.peldetiaElevation(
    elevation: Dp = 8.dp,
    shape: Shape = RoundedCornerShape(24.dp),
): Modifier {
    // clip = false leaves content drawing past the shape, so the shape only outlines the shadow.
    val colors = PeldetiaTheme.colors
    return this.shadow(
        elevation = elevation,
        shape = shape,
        clip = false,
        ambientColor = colors.cocoaInk.copy(alpha = 0.10f),
        spotColor = colors.cocoaInk.copy(alpha = 0.18f),
    )
}

/** A softer lift for pill-shaped controls. */
@Composable
fun Modifier.peldetiaButtonElevation(
    elevation: Dp = 4.dp,
    shape: Shape = PeldetiaShapes.pill,
): Modifier = peldetiaElevation(elevation, shape)
