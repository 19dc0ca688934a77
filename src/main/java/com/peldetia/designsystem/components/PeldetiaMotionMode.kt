/*
 * Three motion settings; PeldetiaMascotPreferences uses System when no mode is given.
 */
package com.peldetia.designsystem.components

/** How the mascot treats motion. */
enum class PeldetiaMotionMode {
  System,
  Calm,
  Still,
}
