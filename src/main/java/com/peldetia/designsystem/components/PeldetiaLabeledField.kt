/*
 * Shows a text field with a caption above it, built only from the shared spacing, typography and
 * color tokens. The caller keeps the text and gets each edit through `onValueChange`. The keyboard
 * options, helper text and enabled flag are passed to `PeldetiaTextField` unchanged.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * A labelled [PeldetiaTextField]: the label above in ink-soft type, and the field itself. The label
 * is also passed to the field as its accessibility label.
 *
 * Narrow by design — it composes only the design tokens and adds no palette of its own. The
 * [options] are handed through to the field as its [KeyboardOptions].
 */
@Composable
fun PeldetiaLabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    options: KeyboardOptions = KeyboardOptions.Default,
    supportingText: String? = null,
    enabled: Boolean = true,
) {
    // The caller's modifier sizes and places the whole stack, and the inner field gets no
    // modifier.
    Column(modifier = modifier) {
        // The label is padded by `xs` at the start and bottom, so it sits slightly inset above the
        // field.
        Text(
            text = label,
            style = PeldetiaTypography.label,
            color = PeldetiaTheme.colors.inkSoft,
            modifier = Modifier.padding(start = PeldetiaSpacing.xs, bottom = PeldetiaSpacing.xs),
        )
        // The label is reused as the accessibility label, so screen readers announce the field by
        // its caption.
        PeldetiaTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            keyboardOptions = options,
            supportingText = supportingText,
            enabled = enabled,
            accessibilityLabel = label,
        )
    }
}
