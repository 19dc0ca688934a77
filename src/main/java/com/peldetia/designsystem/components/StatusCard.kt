/*
 * Draws two status widgets, a full-width card and a compact pill-shaped chip, that share one
 * tone-to-style mapping. Both call toneStyle with the caller's StatusTone, then paint the shell
 * background and shellEdge border from PeldetiaTheme. Each draws the tone's icon only when it has
 * one. Each sets one content description on its whole row from the caller's text, while the icons
 * pass null, so the tone itself is never spoken.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation

/**
 * Picks the colours and icon a card or chip gets; toneStyle maps each value to exactly one
 * ToneStyle.
 */
@Immutable
public enum class StatusTone {
    Neutral,
    Pending,
    Success,
    Failure,
}

/**
 * Resolved look for one tone; icon is null only for Neutral, and both widgets then skip drawing
 * the Icon.
 */
@Immutable
private data class ToneStyle(
    val discBackground: Color,
    val iconTint: Color,
    val icon: ImageVector?,
)

// Neutral has no icon; the other tones tint a faint disc with their status colour.
@Composable
private fun toneStyle(tone: StatusTone): ToneStyle =
    when (tone) {
        StatusTone.Neutral ->
            ToneStyle(
                discBackground = PeldetiaTheme.colors.shellEdge,
                iconTint = PeldetiaTheme.colors.taupe,
                icon = null,
            )
        /**
         * Pending, Success and Failure all draw the disc in their status colour at 0.18 alpha and
         * tint the icon with the same colour at full strength, so the icon stands out against its
         * own faint disc.
         */
        StatusTone.Pending ->
            ToneStyle(
                discBackground = PeldetiaTheme.colors.colorStatusPending.copy(alpha = 0.18f),
                iconTint = PeldetiaTheme.colors.colorStatusPending,
                icon = Icons.Filled.Schedule,
            )
        StatusTone.Success ->
            ToneStyle(
                discBackground = PeldetiaTheme.colors.colorStatusConfirmed.copy(alpha = 0.18f),
                iconTint = PeldetiaTheme.colors.colorStatusConfirmed,
                icon = Icons.Filled.CheckCircle,
            )
        StatusTone.Failure ->
            ToneStyle(
                discBackground = PeldetiaTheme.colors.colorStatusFailed.copy(alpha = 0.18f),
                iconTint = PeldetiaTheme.colors.colorStatusFailed,
                icon = Icons.Filled.ErrorOutline,
            )
    }

@Composable
public fun StatusCard(
    title: String,
    message: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
) {
    // toneStyle reads PeldetiaTheme.colors and is itself composable, so it must be called here during
    // composition.
    val style = toneStyle(tone)
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters: peldetiaElevation comes before clip so the clip does not cut it,
    // background and border follow clip so they keep the 22dp corners, and padding comes last so
    // it insets the content inside the border.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .peldetiaElevation(shape = shape)
                .clip(shape)
                .background(PeldetiaTheme.colors.shell)
                .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = shape)
                .padding(PeldetiaSpacing.md)
                .semantics {
                    // Example: title "Pending" and message "Waiting for chain" give the
                    // description "Pending: Waiting for chain".
                    contentDescription = "$title: $message"
                },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp disc is always drawn, even for Neutral, where it is a plain shellEdge circle
        // with nothing inside.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(style.discBackground),
            contentAlignment = Alignment.Center,
        ) {
            val icon = style.icon
            // The icon has no description of its own; the row's description already carries the
            // text.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = style.iconTint,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // The 14dp start padding separates the text from the disc, and the message sits 2dp below
        // the title.
        Column(modifier = Modifier.padding(start = 14.dp)) {
            Text(
                text = title,
                style = PeldetiaTypography.settingsRow.copy(fontWeight = FontWeight.SemiBold),
                color = PeldetiaTheme.colors.cocoaInk,
            )
            Text(
                text = message,
                style = PeldetiaTypography.body,
                color = PeldetiaTheme.colors.taupe,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
public fun StatusChip(
    text: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
) {
    val style = toneStyle(tone)
    // PeldetiaShapes.pill has 50 percent corners, so each corner is half the chip's height and the
    // ends stay fully rounded however long the text is.
    val shape = PeldetiaShapes.pill
    Row(
        modifier =
            modifier
                .clip(shape)
                .background(PeldetiaTheme.colors.shell)
                .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = shape)
                .padding(horizontal = PeldetiaSpacing.md, vertical = PeldetiaSpacing.xs)
                .semantics {
                    // Only the text is announced here; the tone adds nothing to it.
                    contentDescription = text
                },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the card, the chip has no disc, and the xs gap lives on the icon, so a Neutral
        // chip shows the text with no leading space.
        val icon = style.icon
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = style.iconTint,
                modifier = Modifier
                    .padding(end = PeldetiaSpacing.xs)
                    .size(16.dp),
            )
        }
        Text(
            text = text,
            style = PeldetiaTypography.label,
            color = PeldetiaTheme.colors.cocoaInk,
        )
    }
}

@PeldetiaComponentPreviews
@Composable
private fun StatusCardPreview() {
    MaterialTheme {
        // Pending tone, so the card shows the Schedule icon on its tinted disc.
        StatusCard(
            title = "Pending",
            message = "Waiting for chain",
            tone = StatusTone.Pending,
        )
    }
}

@PeldetiaComponentPreviews
@Composable
private fun StatusChipPreview() {
    MaterialTheme {
        // Success tone, so the chip shows a CheckCircle icon before the text.
        StatusChip(
            text = "Confirmed",
            tone = StatusTone.Success,
        )
    }
}
