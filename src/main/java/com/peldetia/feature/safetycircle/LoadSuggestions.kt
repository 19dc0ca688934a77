/*
 * Fills suggestions with readPhoneContacts' result; once non-null, the suggestion area drops its
 * permission prompt.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import androidx.compose.runtime.MutableState

/** Reads the device contacts, then shows them as suggestions. */
private suspend fun loadSuggestions(context: Context, suggestions: MutableState<List<PhoneContact>?>) {
    suggestions.value = context.readPhoneContacts()
}
