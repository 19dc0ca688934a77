/*
 * A perk always pairs an icon with a label, unlike the optional parts of PeldetiaMeetFeature.
 */
package com.peldetia.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

data class PeldetiaMeetPerk(
  val icon: ImageVector,
  val label: String,
)
