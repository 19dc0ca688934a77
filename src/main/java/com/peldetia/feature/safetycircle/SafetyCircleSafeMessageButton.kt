/*
 * Saves an edited safe message by trimming the draft. A blank draft such as "  " clears the
 * message to null, and editing mode then closes.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun SafetyCircleSafeMessageButton(
    draft: String,
    onSafeMessageChange: (String?) -> Unit,
    onEditingChange: (Boolean) -> Unit,
) {
    TextButton(
        onClick = {
            val cleaned = draft.trim()
            onSafeMessageChange(cleaned.ifEmpty { null })
            onEditingChange(false)
        }
    ) { Text("Save") }
}
