/*
 * Shows the check-ins tile inside a row. Because weight(1f) is applied, it splits the row's width
 * evenly with the other weighted tiles, and a tap calls onOpenCheckIns.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.components.PeldetiaTile

@Composable
internal fun RowScope.CheckInsTileContent(
    onOpenCheckIns: () -> Unit,
) {
  PeldetiaTile(
      PeldetiaLineIcons.checkCircle,
      "Check-ins",
      "Tell your circle you're OK, with reminders.",
      onClick = onOpenCheckIns,
      modifier = Modifier.weight(1f),
  )
}
