/*
 * Draws the manual-entry fields: a phone number that numberFocus can focus, a divider, then an
 * optional name. Both fields write straight into the caller's MutableState values, and editing the
 * number also clears message.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaIcons

/** Manual entry: a phone field, prefixed with "+63" for local numbers, and an optional name. */
@Composable
private fun ColumnScope.ManualContactFieldsContent(
    manualName: MutableState<String>,
    manualNumber: MutableState<String>,
    message: MutableState<String?>,
    numberFocus: FocusRequester,
) {
    // Filtering runs on every change, so pasting "(0917) 123-4567" stores "0917 1234567". The +63
    // prefix appears only while the trimmed number starts with neither '+' nor '0'.
    ManualField(
        icon = PeldetiaIcons.CallPhone,
        value = manualNumber.value,
        onValueChange = { value ->
            // Keeps only digits, '+' and spaces.
            manualNumber.value = value.filter { it.isDigit() || it == '+' || it == ' ' }
            message.value = null
        },
        placeholder = "Phone number",
        keyboardType = KeyboardType.Phone,
        modifier = Modifier.focusRequester(numberFocus),
        label = "+63".takeIf { !manualNumber.value.trimStart().startsWith("+") && !manualNumber.value.trimStart().startsWith("0") },
    )
    // The divider is inset 52dp from the start, not full width.
    RefDivider(startIndent = 52.dp)
    // The name is stored unfiltered and leaves message untouched.
    ManualField(
        icon = PeldetiaIcons.PersonField,
        value = manualName.value,
        onValueChange = { manualName.value = it },
        placeholder = "Name (optional)",
        keyboardType = KeyboardType.Text,
    )
}
