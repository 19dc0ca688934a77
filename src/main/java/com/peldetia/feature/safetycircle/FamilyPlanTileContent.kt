/*
 * Shows the family plan tile inside a row. Because weight(1f) is applied, it takes an even share
 * of the row's width with the other weighted tiles, and a tap calls onOpenFamilyPlan.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.components.PeldetiaTile

@Composable
internal fun RowScope.FamilyPlanTileContent(
    onOpenFamilyPlan: () -> Unit,
) {
  PeldetiaTile(
      PeldetiaLineIcons.people,
      "Family plan",
      "Members, invites and plan settings.",
      onClick = onOpenFamilyPlan,
      modifier = Modifier.weight(1f),
  )
}
