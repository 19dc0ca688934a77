/*
 * Chooses what the contact-suggestion part of a column shows: a prompt asking for the contacts
 * permission, a single empty-state line, or up to 40 suggestion rows with dividers between them.
 * All row taps go through toggle, which receives the shared selected list together with
 * chosenCount, room and message, so these states are owned by the caller and changed in place.
 */
package com.peldetia.feature.safetycircle

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/** The suggestion list, or its permission prompt and empty states. */
@Composable
private fun ColumnScope.ContactSuggestionsContent(
    shown: List<PhoneContact>,
    suggestions: List<PhoneContact>?,
    query: String,
    existingKeys: Set<String>,
    selected: SnapshotStateList<String>,
    chosenCount: Int,
    room: Int,
    message: MutableState<String?>,
    picked: SnapshotStateList<PhoneContact>,
    askPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Branches are tried in order, so the prompt shows only while suggestions is still null and
    // nothing has been picked; after that, an empty shown list always gets the text line, even if
    // suggestions is null.
    when {
        suggestions == null && picked.isEmpty() -> Column(Modifier.padding(18.dp)) {
            Text(
                "See your contacts here, to tick the ones Peldetia should text. They stay on your phone.",
                style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
                color = PeldetiaTheme.colors.taupe,
            )
            // The launcher asks the system for READ_CONTACTS, and its Boolean result goes to
            // whatever callback the launcher was created with.
            OutlineButton("Allow contacts", Modifier.padding(top = 12.dp)) {
                askPermission.launch(Manifest.permission.READ_CONTACTS)
            }
        }
        // A blank query means there are simply no contacts to show; otherwise the query is quoted
        // back, e.g. query "ana" gives "Nobody matches "ana".".
        shown.isEmpty() -> Text(
            if (query.isBlank()) "No contacts with phone numbers." else "Nobody matches \"$query\".",
            style = PeldetiaTypography.chatStatus,
            color = PeldetiaTheme.colors.taupe,
            modifier = Modifier.padding(18.dp),
        )
        else -> shown.take(40).forEachIndexed { index, person ->
            if (index > 0) RefDivider()
            // Both existingKeys and selected are matched on person.key, so one contact counts as
            // added or ticked by its key alone.
            val alreadyAdded = person.key in existingKeys
            SuggestionRow(
                contact = person,
                index = index,
                isAdded = alreadyAdded,
                isPicked = person.key in selected,
                onToggle = {
                    toggle(selected, chosenCount, room, message, person)
                },
            )
        }
    }
}
