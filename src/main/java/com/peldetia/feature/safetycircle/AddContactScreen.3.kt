/*
 * Provides two building blocks for the add-contact screen: a rounded search field and a tappable
 * icon-and-label tile. SearchBox holds no text state of its own. The caller owns the query,
 * receives every edit through onQueryChange, and must pass the new value back for the field to
 * change. WayToAdd applies the caller's modifier before its own, so sizing or weight set by the
 * parent wraps the rounded, clickable area.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * Single-line contact search field. A placeholder is shown while [query] is empty;
 * its text depends on whether searching is [enabled].
 */
@Composable
private fun SearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Clip comes before background so the fill takes the 18dp rounded shape, and the border reuses
    // that shape. Padding comes last, so only the icon and text are inset while the fill covers
    // the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative, so its null description keeps screen readers on the field's own
        // description instead.
        Icon(
            imageVector = PeldetiaIcons.searchConversations,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PeldetiaTheme.colors.taupe,
        )
        // weight(1f) gives the field all the width left after the icon. When enabled is false,
        // input is blocked, and the decoration box below switches the placeholder hint.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            enabled = enabled,
            singleLine = true,
            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .semantics { contentDescription = "Search your contacts" },
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the query is empty and vanishes once the
                    // first character arrives.
                    if (query.isEmpty()) {
                        Text(
                            text = if (enabled) {
                                "Search name or phone number…"
                            } else {
                                "Allow contacts below to search them"
                            },
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.taupe,
                        )
                    }
                    // field() must be called or no text or cursor is drawn. Calling it after the
                    // placeholder draws it above that text in the same Box.
                    field()
                }
            },
        )
    }
}

@Composable
internal fun WayToAdd(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip precedes clickable so the press ripple stays inside the 16dp corners. Padding comes
    // after, so the vertical 6dp is still part of the touch target.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RefIconDisc(icon, size = 46.dp)
        // The chatStatus style is overridden to 13sp medium, and the 6dp top padding separates the
        // label from the 46dp disc.
        Text(
            text = text,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
