/*
 * Defines the verify-email hero block as one composable lambda stored on an object, so every use
 * shares the same instance. It runs in a ColumnScope and stacks three Text elements top to bottom:
 * a small, widely spaced caption, a bold two-line heading and a hint line. The lower two sit 8.dp
 * below the one above. Colors and base styles come from PeldetiaTheme and PeldetiaTypography, with size,
 * weight, spacing and line height overridden through copy.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * Hero content of the verify-email screen: eyebrow, heading and hint text.
 */
@Suppress("ObjectPropertyName")
public object `ComposableSingletons$VerifyEmailScreenKt` {
    /**
     * The ColumnScope receiver means this must be called inside a column, and the column places
     * the texts in their written order. The heading's newline forces its two-line break, and its
     * 29.sp line height against a 24.sp font sets the gap between those lines.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "ONE LAST STEP",
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            ),
        )
        Text(
            text = "Check your\nemail",
            // Exposed to accessibility services as the screen heading.
            modifier = Modifier
                .padding(top = 8.dp)
                .semantics { heading() },
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.settingsRow.copy(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 29.sp,
            ),
        )
        Text(
            text = "Tap the link we sent, and Peldetia opens by itself.",
            modifier = Modifier.padding(top = 8.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(
                fontSize = 13.sp,
                lineHeight = 18.sp,
            ),
        )
    }
}
