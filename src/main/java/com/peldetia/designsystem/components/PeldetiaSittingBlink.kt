/*
 * Binds rememberPeldetiaBlink to the sitting pose's half-closed and closed eye drawables and to fixed
 * base coordinates.
 */
package com.peldetia.designsystem.components

import androidx.compose.runtime.Composable
import com.peldetia.designsystem.R

@Composable
public fun rememberSittingBlink(): (PeldetiaLifePose) -> PeldetiaOverlay? =
  rememberPeldetiaBlink(
    halfResId = R.drawable.peldetia_sitting_blink_half_eyes,
    closedResId = R.drawable.peldetia_sitting_blink_closed_eyes,
    left = 322,
    top = 188,
  )
