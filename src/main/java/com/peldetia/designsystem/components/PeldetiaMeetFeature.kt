package com.peldetia.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

/** A feature callout, shown with an optional icon or an optional text mark. */
data class PeldetiaMeetFeature(
  val label: String,
  val icon: ImageVector? = null,
  val mark: String? = null,
)
