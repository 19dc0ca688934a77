/*
 * Outlines a speech bubble: the Dp sizes are converted with the given density, a rounded body
 * fills all but the bottom tail height, and a triangular tail near the left corner is unioned with
 * it into one generic outline.
 */
package com.peldetia.feature.home

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Speech-bubble outline: a rounded rectangle with a small tail hanging off the
 * lower-left edge. Geometry is derived from [tail]/[corner] (both [Dp]s converted
 * against the provided density). The bubble occupies the top portion of the box,
 * leaving [tail] of height free at the bottom for the tail.
 */
internal class CelebrationBubbleShape(
    private val corner: Dp,
    private val tail: Dp,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val cornerPx = with(density) { corner.toPx() }
        val tailPx = with(density) { tail.toPx() }
        // With corner 16dp, tail 8dp, density 2 and height 100, cornerPx is 32, tailPx is 16 and
        // the body ends at y 84.
        val bodyBottom = size.height - tailPx

        val body = Path().apply {
            addRoundRect(
                RoundRect(
                    left = 0f,
                    top = 0f,
                    right = size.width,
                    bottom = bodyBottom,
                    cornerRadius = CornerRadius(cornerPx),
                ),
            )
        }

        // The tail: a triangle whose top edge starts at (0.9 * corner, bodyBottom - 0.5 * corner)
        // and runs 1.7 * tailPx to the right, with its tip at (0.45 * corner, size.height).
        val tailPath = Path().apply {
            // Starting half a corner radius above bodyBottom makes the tail overlap the body, so
            // the union has no seam; in the example the top edge spans x 28.8 to 56 at y 68, with
            // the tip at (14.4, 100).
            moveTo(cornerPx * 0.9f, bodyBottom - cornerPx * 0.5f)
            lineTo(cornerPx * 0.9f + tailPx * 1.7f, bodyBottom - cornerPx * 0.5f)
            lineTo(cornerPx * 0.45f, size.height)
            close()
        }

        // Union body and tail into a single outline.
        val outline = Path().apply { op(body, tailPath, PathOperation.Union) }
        // layoutDirection is never read, so the tail stays at the left in right-to-left layouts
        // too.
        return Outline.Generic(outline)
    }
}
