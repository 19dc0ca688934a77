/*
 * Shows a fixed taupe notice that the person leaves the Safety Circle and can be invited again.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

@Composable
internal fun LeaveCircleMessage() {
    // Text, colour and style are fixed, so callers cannot change them.
    Text(
        text = "They'll leave your Safety Circle. You can invite them again later.",
        color = PeldetiaTheme.colors.taupe,
        style = PeldetiaTypography.chatStatus,
    )
}
