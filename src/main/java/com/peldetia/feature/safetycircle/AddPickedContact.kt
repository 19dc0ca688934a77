/*
 * Turns a picked contact into state changes: a rejection goes to message, otherwise the contact
 * joins picked and, room permitting, its key joins selected. The caller must pass a current
 * chosenCount on each call, because this function never updates it.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Reads the contact the user picked and adds it to the on-screen list and to
 * the selection, unless it has no phone number or is already in the circle.
 * When there's no room left it is listed but not selected.
 */
private suspend fun addPickedContact(
    context: Context,
    uri: Uri,
    existingKeys: Set<String>,
    picked: SnapshotStateList<PhoneContact>,
    selected: SnapshotStateList<String>,
    chosenCount: Int,
    room: Int,
    message: MutableState<String?>,
) {
    val contact = context.readPickedContact(uri)
    when {
        // Can't invite a contact with no number.
        contact == null -> message.value = "That contact has no phone number."

        // Already one of this circle's people.
        contact.key in existingKeys -> message.value = "${contact.name} is already in Family & Friends."

        else -> {
            // Matching by key keeps one row per person, so a new contact goes to the top and a
            // repeat stays where it is.
            if (picked.none { it.key == contact.key }) picked.add(0, contact)
            // Adding someone also selects them; that only fails when there's
            // no room left.
            if (contact.key !in selected) {
                // With room 3 and chosenCount 3, the contact stays listed but unselected.
                if (chosenCount < room) {
                    selected.add(contact.key)
                } else {
                    message.value = "There's only room for $room more."
                }
            }
        }
    }
}
