/*
 * The font families of the type scale. The app bundles no font files, so these are the platform's
 * generic families.
 */
package com.peldetia.designsystem

import androidx.compose.ui.text.font.FontFamily

/** Font families the text styles draw with. */
object PeldetiaFonts {
    val sans: FontFamily = FontFamily.SansSerif
}
