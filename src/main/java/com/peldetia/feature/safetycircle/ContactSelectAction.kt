/*
 * Packages one contact's selection as a reusable no-argument function object, which forwards its
 * captured contact, list, limit, index and message state to onSelectContact when invoked.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ContactSelectAction(
    private val contact: PhoneContact,
    private val pickedContacts: SnapshotStateList<PhoneContact>,
    private val maxPicked: Int,
    private val index: Int,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit =
        onSelectContact(
            contact,
            pickedContacts,
            maxPicked,
            index,
            messageState,
        )
}

/**
 * Ticks [contact] into [pickedContacts] at its list position [index], or unticks it when already
 * there. A new tick is refused with a note once [maxPicked] people are ticked.
 */
internal fun onSelectContact(
    contact: PhoneContact,
    pickedContacts: SnapshotStateList<PhoneContact>,
    maxPicked: Int,
    index: Int,
    messageState: MutableState<String?>,
) {
    messageState.value = null
    when {
        pickedContacts.any { it.key == contact.key } -> pickedContacts.removeAll { it.key == contact.key }
        pickedContacts.size < maxPicked -> pickedContacts.add(index.coerceIn(0, pickedContacts.size), contact)
        else -> messageState.value = "There's only room for $maxPicked more."
    }
}
