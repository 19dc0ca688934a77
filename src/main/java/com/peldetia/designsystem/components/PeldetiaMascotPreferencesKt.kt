@file:JvmName("PeldetiaMascotPreferencesKt")

package com.peldetia.designsystem.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Defaults to [PeldetiaMascotPreferences] with [PeldetiaMotionMode.System] when no provider is present. */
val LocalPeldetiaMascotPreferences: ProvidableCompositionLocal<PeldetiaMascotPreferences> =
  compositionLocalOf { PeldetiaMascotPreferences() }
