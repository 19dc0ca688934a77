/*
 * Groups a disc background colour, an icon tint and an optional icon into one style record that
 * only this file can use.
 */
package com.peldetia.designsystem.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A null icon leaves a style with colours only and no glyph.
 */
private data class ToneStyle(
    val discBackground: Color,
    val iconTint: Color,
    val icon: ImageVector?,
)
