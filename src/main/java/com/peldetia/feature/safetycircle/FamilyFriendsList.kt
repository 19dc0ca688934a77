/*
 * Draws the contact rows inside the caller's Column, or a loading or empty message instead. A
 * divider goes before every row except the first. Edit and remove taps are handed back to the
 * caller by row index.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

// One row per contact, divided from the previous one; loading and empty states otherwise.
@Composable
internal fun ColumnScope.FamilyFriendsList(list: List<EmergencyContact>, contacts: List<EmergencyContact>?, onEditContact: (Int) -> Unit, removing: MutableState<Int?>) {
    // Order matters: a null contacts means still loading and wins over an empty list, so "Nobody
    // yet." only shows once contacts has loaded.
    when {
        contacts == null -> Text("Loading…", color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.chatStatus, modifier = Modifier.padding(20.dp))
        list.isEmpty() -> Text("Nobody yet.", color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp), modifier = Modifier.padding(20.dp))
        else -> list.forEachIndexed { i, c ->
            if (i > 0) RefDivider()
            // Remove deletes nothing here. It only stores the row index in the shared removing
            // state for the caller to act on.
            PersonRow(c, i, onEdit = { onEditContact(i) }, onRemove = { removing.value = i })
        }
    }
}
