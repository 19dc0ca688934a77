/*
 * Renders one row of a phone-contact suggestion list as a checkbox-like item. Tapping calls
 * onToggle unless the contact is already added. isPicked tints the row and fills the trailing
 * marker. The row merges into one accessibility node. Selection state belongs to the caller, and
 * the row only reflects isPicked and isAdded and reports taps.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * index is used only to choose the avatar tint, so the same position always gets the same color.
 */
@Composable
private fun SuggestionRow(
    contact: PhoneContact,
    index: Int,
    isAdded: Boolean,
    isPicked: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPicked) PeldetiaTheme.colors.blush.copy(alpha = 0.6f) else Color.Transparent)
            .clickable(
                enabled = !isAdded,
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics(mergeDescendants = true) {
                selected = isPicked
                // For name "Ana" with isAdded true this yields "Ana, " then the formatted number,
                // then ". Already added.", using the same displayNumber output as the visible
                // text.
                contentDescription = buildString {
                    append(contact.name)
                    append(", ")
                    append(displayNumber(contact.number))
                    if (isAdded) append(". Already added.")
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(name = contact.name, tint = personTint(index), size = 46.dp)
        // weight(1f) gives the text column the width left after the avatar and marker, which
        // pushes the marker to the row's end.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                text = contact.name,
                style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                color = PeldetiaTheme.colors.cocoaInk,
            )
            Text(
                text = displayNumber(contact.number),
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                color = PeldetiaTheme.colors.taupe,
            )
        }
        // An added row shows the tag instead of the marker, but its background still follows
        // isPicked.
        if (isAdded) {
            // Already a contact — informational, not selectable.
            RefTag(text = "Added", color = PeldetiaTheme.colors.colorStatusConfirmed)
        } else {
            // Selection marker: a circle that fills with berry when picked,
            // hollow ring when not.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isPicked) PeldetiaTheme.colors.berry else Color.Transparent)
                    .border(
                        width = 1.5.dp,
                        color = if (isPicked) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blushDeep,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon has no description because the row's selected semantics already
                // state the picked state.
                if (isPicked) {
                    Icon(
                        imageVector = PeldetiaIcons.Confirmed,
                        contentDescription = null,
                        tint = PeldetiaTheme.colors.onBerry,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}
