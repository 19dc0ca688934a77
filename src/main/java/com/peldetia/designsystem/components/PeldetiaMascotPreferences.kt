package com.peldetia.designsystem.components

/**
 * User preferences that tailor the mascot's behavior. Provided via
 * [LocalPeldetiaMascotPreferences].
 */
data class PeldetiaMascotPreferences(
  val motion: PeldetiaMotionMode = PeldetiaMotionMode.System,
)
