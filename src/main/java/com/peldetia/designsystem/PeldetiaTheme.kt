/*
 * Exposes the current palette from LocalPeldetiaPalette through a read-only composable getter.
 */
package com.peldetia.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Accessors for the active Peldetia design tokens inside an [PeldetiaTheme]
 * composition.
 */
object PeldetiaTheme {
    val colors: PeldetiaPalette
        @Composable
        @ReadOnlyComposable
        get() = LocalPeldetiaPalette.current
}
