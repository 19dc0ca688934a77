package com.peldetia.designsystem.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * User preferences that tailor the mascot's behavior. Provided via
 * [LocalPeldetiaMascotPreferences].
 */
data class PeldetiaMascotPreferences(
  val motion: PeldetiaMotionMode = PeldetiaMotionMode.System,
)

/** Defaults to [PeldetiaMascotPreferences] with [PeldetiaMotionMode.System] when no provider is present. */
val LocalPeldetiaMascotPreferences: ProvidableCompositionLocal<PeldetiaMascotPreferences> =
  compositionLocalOf { PeldetiaMascotPreferences() }
