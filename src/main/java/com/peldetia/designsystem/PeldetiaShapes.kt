/*
 * Corner shapes shared by buttons and inputs, with the height of the primary button they go with.
 */
package com.peldetia.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shapes of the controls. */
object PeldetiaShapes {
    /** Fully rounded ends, for buttons and chips. */
    val pill: RoundedCornerShape = RoundedCornerShape(percent = 50)
    /** Text fields. */
    val field: RoundedCornerShape = RoundedCornerShape(16.dp)
    /** The onboarding screens' name for the text-field shape. */
    val input: RoundedCornerShape = field
    val primaryButtonHeight: Dp = 56.dp
}
