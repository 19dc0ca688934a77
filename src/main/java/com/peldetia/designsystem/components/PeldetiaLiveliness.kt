package com.peldetia.designsystem.components

/** Resolved liveliness for one [PeldetiaMascot] — derived from motion
 * preferences and reduced motion. */
enum class PeldetiaLiveliness { Still, Calm, Full }
