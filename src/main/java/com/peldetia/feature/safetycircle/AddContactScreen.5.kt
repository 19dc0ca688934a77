/*
 * Provides two private composables for an entry form: a single-line text field row with a leading
 * icon, and a pill-shaped outlined button. Neither keeps any state. The caller owns the field text
 * and gets each edit back through onValueChange, and button taps go out through onClick.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

// A single-line entry field with a leading icon, an optional label shown once
// text is entered, and the placeholder doubling as the content description.
@Composable
private fun ManualField(
    icon: ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // The row is at least 56dp tall and has 16dp of horizontal padding. Taller content makes the
    // row grow instead of being clipped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so contentDescription is null and screen readers skip it. The
        // field's own semantics carry the placeholder instead.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = PeldetiaTheme.colors.taupe,
            modifier = Modifier.size(18.dp),
        )
        // The label shows only when there is text, because until then the placeholder fills that
        // space. For example, with label "Phone", an empty value shows no label, and the value
        // "123" shows "Phone" before it.
        if (label != null && value.isNotEmpty()) {
            Text(
                text = label,
                style = PeldetiaTypography.body,
                color = PeldetiaTheme.colors.taupe,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
        // The caller's modifier is applied to this field, not to the row. weight(1f) gives the
        // field all the width the row has left. The start padding repeats the label check: 8dp
        // after a visible label, otherwise 16dp after the icon.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .weight(1f)
                .padding(start = if (label != null && value.isNotEmpty()) 8.dp else 16.dp)
                .semantics { contentDescription = placeholder },
            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn beneath the inner field only while the value is
                    // empty, so it disappears on the first typed character.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.taupe,
                        )
                    }
                    // The inner field must be called here, or the editable text and cursor are
                    // never drawn.
                    inner()
                }
            },
        )
    }
}

/**
 * A text-only button: the label itself is shaped, bordered and made clickable.
 */
@Composable
private fun OutlineButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clipping before clickable keeps the ripple inside the pill, and
    // padding after clickable puts the spacing inside both the tap area and the border.
    Text(
        text = label,
        style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        color = PeldetiaTheme.colors.berry,
        modifier = modifier
            .clip(PeldetiaShapes.pill)
            .border(1.5.dp, PeldetiaTheme.colors.berry, PeldetiaShapes.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    )
}
