/*
 * Draws the brand mark: the filled berry flower of the page look, at whatever size the modifier
 * gives.
 */
package com.peldetia.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.components.PeldetiaFlower

/** The Peldetia mark. */
@Composable
fun PeldetiaLogo(modifier: Modifier = Modifier) {
    PeldetiaFlower(color = PeldetiaTheme.colors.berry, filled = true, modifier = modifier)
}
