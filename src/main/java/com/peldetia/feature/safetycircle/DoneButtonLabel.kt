/*
 * Renders a berry-coloured "Done" label for a Row-scoped content lambda, such as a button's.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.peldetia.designsystem.PeldetiaTheme

@Composable
internal fun RowScope.DoneButtonLabel() {
    // With no style set, Text takes the surrounding LocalTextStyle.
    Text(
        text = "Done",
        color = PeldetiaTheme.colors.berry,
    )
}
