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
