/*
 * Shows a load-failure message and a retry button inside a column. Pressing the button adds one to
 * the caller-owned loadAttempt counter, so whoever reads that state sees a new value on each
 * press.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

@Composable
internal fun ColumnScope.LoadErrorContent(loadAttempt: androidx.compose.runtime.MutableIntState) {
    Text(
        "Couldn't load your circle. Check your connection, or sign in again from Profile, then try again.",
        modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp),
        style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
        color = PeldetiaTheme.colors.taupe,
    )
    // The button is always enabled and never shows loading, so every tap adds one to the counter.
    PillButton(
        label = "Try again",
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        enabled = true,
        loading = false,
        onClick = { loadAttempt.intValue++ },
    )
}
