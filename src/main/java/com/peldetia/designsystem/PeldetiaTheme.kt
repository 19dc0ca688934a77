/*
 * Exposes the current palette from LocalPeldetiaPalette through a read-only composable getter.
 *
 * Builds the root theme: one fixed light palette is published through LocalPeldetiaPalette and also
 * mapped onto a Material 3 color scheme, so custom and stock components share colors, with a
 * custom press indication around the content.
 */
package com.peldetia.designsystem

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * CompositionLocal exposing the active [PeldetiaPalette]. Reads outside an
 * [PeldetiaTheme] composition fall back to [peldetiaLightPalette] (light is the only
 * mode Peldetia ships).
 */
val LocalPeldetiaPalette = staticCompositionLocalOf { peldetiaLightPalette }

/**
 * Root theme entry point for Peldetia.
 *
 * Peldetia ships light-mode only. The core colors of [PeldetiaPalette] are bridged
 * into M3's [androidx.compose.material3.MaterialTheme] so default Material
 * components inherit the same tone, while bespoke components read tokens via
 * [PeldetiaTheme.colors] directly.
 */
@Composable
fun PeldetiaTheme(
    content: @Composable () -> Unit,
) {
    val palette = peldetiaLightPalette

    // Roles not passed here keep Material's light defaults; surface and surfaceVariant both map to
    // shell, so variant surfaces look the same as plain ones.
    val colorScheme = lightColorScheme(
        primary = palette.berry,
        onPrimary = palette.onBerry,
        background = palette.cream,
        onBackground = palette.cocoaInk,
        surface = palette.shell,
        onSurface = palette.cocoaInk,
        surfaceVariant = palette.shell,
        onSurfaceVariant = palette.cocoaInk,
        error = palette.colorStatusFailed,
        outline = palette.shellEdge,
    )

    // Press indication: a ~6% cocoaInk wash on press, rebuilt whenever the
    // OS "reduce motion" accessibility setting changes.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // Keyed only on reduceMotion, so the same indication survives recompositions and is rebuilt
    // only when that flag flips; the palette is fixed here and needs no key.
    val pressIndication = remember(reduceMotion) {
        PeldetiaPressIndication(
            pulseColor = palette.cocoaInk.copy(alpha = 0.06f),
            reduceMotion = reduceMotion,
        )
    }

    CompositionLocalProvider(LocalPeldetiaPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme) {
            // Provided inside MaterialTheme so it overrides the indication MaterialTheme itself
            // supplies; placed outside, Material's default would win for the content.
            CompositionLocalProvider(
                LocalIndication provides pressIndication,
                content = content,
            )
        }
    }
}
