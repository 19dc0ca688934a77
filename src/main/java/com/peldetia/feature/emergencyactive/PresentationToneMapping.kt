/*
 * Translates a presentation tone into container and content colors and into a design-system status
 * tone. The two color functions are composable because they read theme values, while the status
 * mapping is a plain function that folds six tones into four.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.peldetia.core.uistate.PresentationTone
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.components.StatusTone

/**
 * These three colors are constants, unlike the theme lookups below, so they stay the same whatever
 * the active theme.
 */
val SoftSage = Color(0xFF4A7A5E)

val SoftRoseRed = Color(0xFFB95667)

val SoftSand = Color(0xFFE9C0A2)

@Composable
internal fun PresentationTone.containerColor(): Color = when (this) {
    PresentationTone.NEUTRAL -> MaterialTheme.colorScheme.surfaceVariant
    PresentationTone.PENDING -> SoftSand
    PresentationTone.IN_PROGRESS -> PeldetiaTheme.colors.roseDeep
    PresentationTone.SUCCESS -> SoftSage
    PresentationTone.FAILURE -> SoftRoseRed
    PresentationTone.EMERGENCY -> PeldetiaTheme.colors.berry
}

@Composable
internal fun PresentationTone.contentColor(): Color = when (this) {
    PresentationTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
    PresentationTone.PENDING -> PeldetiaTheme.colors.cocoaInk
    else -> Color.White
}

/**
 * IN_PROGRESS counts as Pending and EMERGENCY as Failure, so an emergency tone gets the same
 * status styling as a failure.
 */
internal fun PresentationTone.toStatusTone(): StatusTone = when (this) {
    PresentationTone.NEUTRAL -> StatusTone.Neutral
    PresentationTone.PENDING, PresentationTone.IN_PROGRESS -> StatusTone.Pending
    PresentationTone.SUCCESS -> StatusTone.Success
    PresentationTone.FAILURE, PresentationTone.EMERGENCY -> StatusTone.Failure
}
