/*
 * Renders the fixed "Remind me to check in" label in cocoa-ink settings-row type, with no state or
 * click handling.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

@Composable
internal fun RemindCheckInLabel() {
    Text(
        text = "Remind me to check in",
        color = PeldetiaTheme.colors.cocoaInk,
        style = PeldetiaTypography.settingsRow,
    )
}
