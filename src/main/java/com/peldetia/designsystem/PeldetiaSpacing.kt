/*
 * The spacing scale: paddings and gaps step through these values, and every tappable control is
 * at least minTouchTarget on its short side.
 */
package com.peldetia.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing steps, each double (or so) the one before. */
object PeldetiaSpacing {
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 16.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    /** The accessibility minimum for a touch target. */
    val minTouchTarget: Dp = 48.dp
}
