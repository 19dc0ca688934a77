/*
 * Paints a cream surface with three soft colour glows and then draws the caller's content on top,
 * inside one Box. The glows are stacked in declaration order, and the content comes last so it is
 * never covered by them.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaTheme

/** Cream background with layered radial glows drawn behind the content. */
@Composable
fun PeldetiaAmbientBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The cream background sits on the outer Box, so the glow children are drawn over it. TopStart
    // is only the default placement for content children that do not align themselves.
    Box(
        modifier = modifier.background(PeldetiaTheme.colors.cream),
        contentAlignment = Alignment.TopStart,
    ) {
        // The rose glow is pinned to the top-right corner. Then it is pushed 70dp right and 70dp
        // up, so part of the circle sits past that corner. The gradient fades from 55% rose at the
        // centre of the 280dp box to transparent at its edge.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-70).dp)
                .size(280.dp)
                .background(
                    Brush.radialGradient(
                        listOf(PeldetiaTheme.colors.rose.copy(alpha = 0.55f), Color.Transparent),
                    ),
                ),
        )
        // The blush glow hangs 90dp off the left edge and sits 210dp below the top.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = (-90).dp, y = 210.dp)
                .size(260.dp)
                .background(
                    Brush.radialGradient(
                        listOf(PeldetiaTheme.colors.blushDeep.copy(alpha = 0.5f), Color.Transparent),
                    ),
                ),
        )
        // The petal glow is the largest at 320dp. It is anchored to the bottom-right corner, and
        // its positive offsets push it down and right.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 60.dp, y = 100.dp)
                .size(320.dp)
                .background(
                    Brush.radialGradient(
                        listOf(PeldetiaTheme.colors.petal.copy(alpha = 0.5f), Color.Transparent),
                    ),
                ),
        )
        // Content is emitted after the glows, so it draws above them.
        content()
    }
}
