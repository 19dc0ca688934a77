/*
 * Shows the SOS detection tile inside a row. Because weight(1f) is applied, it takes an equal
 * share of the row's width alongside the other weighted tiles, and a tap calls onOpenSosDetection.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.components.PeldetiaTile

@Composable
internal fun RowScope.SosTileContent(
    onOpenSosDetection: () -> Unit,
) {
  PeldetiaTile(
      PeldetiaLineIcons.mic,
      "SOS detection",
      "Say \"Peldetia, tulong\" and she starts SOS.",
      onClick = onOpenSosDetection,
      modifier = Modifier.weight(1f),
  )
}
