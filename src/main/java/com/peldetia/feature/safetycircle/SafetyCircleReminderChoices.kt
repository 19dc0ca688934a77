/*
 * Draws a radio-style list of check-in reminder intervals, one row per entry of REMINDER_CHOICES,
 * and marks the row whose hours equal checkInReminderHours as selected. The caller owns both the
 * selected value and whether the chooser is open. A tap first reports the chosen hours through
 * onCheckInReminderChange and then closes the chooser through onChoosingChange(false).
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * The function keeps no state of its own, so the marked row changes only after the caller passes
 * the new hours back in as checkInReminderHours.
 */
@Composable
internal fun SafetyCircleReminderChoices(
    checkInReminderHours: Int,
    onCheckInReminderChange: (Int) -> Unit,
    onChoosingChange: (Boolean) -> Unit,
) {
    Column {
        // Rows follow the order of REMINDER_CHOICES, and selection is a plain equality test, so
        // two equal entries would both show as selected.
        REMINDER_CHOICES.forEach { hours ->
            Row(
                modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = PeldetiaSpacing.minTouchTarget)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        role = Role.RadioButton,
                        onClick = {
                            onCheckInReminderChange(hours)
                            onChoosingChange(false)
                        },
                    )
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 1.5 dp ring sits outside 4 dp of padding, with a filled disc inside. A
                // selected 22 dp circle therefore shows a 14 dp berry dot (22 − 2×4) inside a
                // berry ring, while an unselected one shows only a blushDeep ring.
                Box(
                    modifier =
                    Modifier.size(22.dp)
                        .clip(CircleShape)
                        .border(
                            1.5.dp,
                            if (hours == checkInReminderHours) PeldetiaTheme.colors.berry
                            else PeldetiaTheme.colors.blushDeep,
                            CircleShape,
                        )
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(
                            if (hours == checkInReminderHours) PeldetiaTheme.colors.berry
                            else Color.Transparent
                        ),
                )
                // The label comes from reminderLabel for the same hours value that a tap on this
                // row reports.
                Text(
                    text = reminderLabel(hours),
                    modifier = Modifier.padding(start = 12.dp),
                    color = PeldetiaTheme.colors.cocoaInk,
                    style = PeldetiaTypography.body,
                )
            }
        }
    }
}
