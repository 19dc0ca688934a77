/*
 * Holds composable lambdas as single shared instances: an empty BoxScope content block, and an
 * AnimatedVisibilityScope block that shows the voice-assistant-unavailable notice as a centered,
 * tinted chip.
 */
package com.peldetia.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

object ComposableSingletons {

    internal val NoFamilyAlerts: @Composable BoxScope.() -> Unit = { }

    /**
     * Modifier order matters here: the first top padding spaces the chip from the content above
     * and stays untinted, clip then background fill only the rounded area, and the last padding
     * insets the text inside that tint.
     */
    internal val VoiceUnavailableNotice: @Composable AnimatedVisibilityScope.() -> Unit = {
        // Soft tint (~22% alpha) of colorStatusPending.
        val statusPending = PeldetiaTheme.colors.colorStatusPending
        Text(
            text = "Voice assistant unavailable right now. Use the SOS button instead.",
            style = PeldetiaTypography.chipLabel,
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(statusPending.copy(alpha = 0.22f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            textAlign = TextAlign.Center,
        )
    }
}
