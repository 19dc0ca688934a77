/*
 * Computes the WCAG contrast ratio of two Compose colors from their relative luminances.
 */
package com.peldetia.designsystem

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

private fun linearize(component: Float): Double {
    val value = component.toDouble()
    // Undoes the sRGB transfer curve: a linear segment near black and a 2.4 power curve above it.
    return if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
}

private fun relativeLuminance(color: Color): Double =
    0.2126 * linearize(color.red) + 0.7152 * linearize(color.green) + 0.0722 * linearize(color.blue)

/** WCAG 2.x contrast ratio between two colors. Range [1, 21]. */
fun contrastRatio(a: Color, b: Color): Double {
    val luminanceA = relativeLuminance(a)
    val luminanceB = relativeLuminance(b)
    val lighter = max(luminanceA, luminanceB)
    val darker = min(luminanceA, luminanceB)
    // The 0.05 offsets keep the denominator non-zero: white on black gives (1 + 0.05) / (0 + 0.05)
    // = 21, and equal colors give 1.
    return (lighter + 0.05) / (darker + 0.05)
}
