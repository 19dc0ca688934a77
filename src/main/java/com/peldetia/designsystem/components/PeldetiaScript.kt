/*
 * The handwritten accent style for greetings, names and hero titles. Callers copy it with their own
 * size and line height.
 */
package com.peldetia.designsystem.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Script lettering at a regular weight; 22sp unless the caller sets a size. */
val peldetiaScript: TextStyle = TextStyle(
    fontFamily = FontFamily.Cursive,
    fontWeight = FontWeight.Normal,
    fontSize = 22.sp,
    lineHeight = 26.sp,
)
