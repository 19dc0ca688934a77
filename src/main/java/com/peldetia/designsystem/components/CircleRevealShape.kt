/*
 * Clips content to a growing circle for a reveal transition. The circle is centred at a fractional
 * origin and sized to cover every corner when complete.
 */
package com.peldetia.designsystem.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf
import kotlin.math.hypot

/**
 * A circle centred at [origin] (given as fractions of the size) whose radius
 * grows from 28dp at progress 0 to the distance of the farthest corner at
 * progress 1.
 */
internal class CircleRevealShape(
    private val progress: Float,
    private val origin: Offset,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val center = Offset(size.width * origin.x, size.height * origin.y)
        // Uses the distance to the farthest corner, so progress 1 covers the whole rect. For
        // example, origin (0.5, 0.5) on a 100×200 size gives centre (50, 100) and a radius of
        // about 111.8.
        val maxRadius = maxOf(
            hypot(center.x, center.y),
            hypot(size.width - center.x, center.y),
            hypot(center.x, size.height - center.y),
            hypot(size.width - center.x, size.height - center.y),
        )
        val initialRadius = with(density) { 28.dp.toPx() }
        // Linear and unclamped: at density 1, progress 0.5 gives 28 + (111.8 − 28) × 0.5 ≈ 69.9.
        val radius = initialRadius + (maxRadius - initialRadius) * progress
        // The bounding square makes addOval draw a true circle.
        return Outline.Generic(Path().apply { addOval(Rect(center, radius)) })
    }
}
