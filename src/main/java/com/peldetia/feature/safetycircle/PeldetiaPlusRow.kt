/*
 * Shows a single Peldetia+ row that holds no state and hands its tap straight to the caller's
 * onOpenPeldetiaPlus callback.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.peldetia.designsystem.PeldetiaIcons

@Composable
internal fun ColumnScope.PeldetiaPlusRow(onOpenPeldetiaPlus: () -> Unit) {
    RefRow(
        icon = PeldetiaIcons.peldetiaPlus,
        title = "Peldetia+",
        meta = "See what the family plan will add.",
        onClick = onOpenPeldetiaPlus,
    )
}
