/*
 * Lets the user add up to five emergency contacts to a stored profile from three sources: device
 * contacts loaded once contacts permission is granted, one contact returned by the system picker,
 * and a typed number with an optional name. Selection is tracked by number key in a snapshot list
 * that toggle, the picker callback and save all share, and toggle checks the five-person cap
 * against roomLeft. save merges the sources, rejects a bad or duplicate typed number, then
 * re-reads the profile in a coroutine, filters and caps again, writes it, and calls onDone only on
 * success.
 */
package com.peldetia.feature.safetycircle

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.EmergencyProfileRepository
import kotlinx.coroutines.launch

@Composable
fun AddContactScreen(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Contacts already saved in the profile.
    var existing by remember { mutableStateOf<List<EmergencyContact>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var phoneContacts by remember { mutableStateOf<List<PhoneContact>?>(null) }

    // Keys of the contacts currently selected, and contacts picked through the system picker.
    val selectedKeys: SnapshotStateList<String> = remember { mutableStateListOf() }
    val pickedContacts: SnapshotStateList<PhoneContact> = remember { mutableStateListOf() }

    var number by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var accessDenied by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }

    // Saved and chosen contacts are compared through numberKey rather than the raw phone string,
    // both here and inside save.
    val existingKeys = existing.map { numberKey(it.phoneNumber) }.toSet()
    val selectedCount = selectedKeys.size
    // With 3 saved contacts roomLeft is 2; a profile already holding 6 gives -1, which is clamped
    // to 0.
    val roomLeft = (5 - existing.size).coerceAtLeast(0)

    /**
     * Selects or deselects a contact, unless there's no room left for another one.
     */
    fun toggle(contact: PhoneContact) {
        message = null
        when {
            // Deselecting is always allowed, whatever the cap.
            contact.key in selectedKeys -> selectedKeys.remove(contact.key)
            // With 3 saved and 2 already selected, selectedCount equals roomLeft, so a third pick
            // sets the message instead of selecting.
            selectedCount < roomLeft -> selectedKeys.add(contact.key)
            else -> message = when {
                roomLeft == 0 -> "Your list is full (5 people)."
                else -> "There's only room for $roomLeft more."
            }
        }
    }

    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // phoneContacts stays null until this load finishes, and save treats null as an empty
            // list.
            scope.launch { phoneContacts = loadPhoneContacts(context) }
        } else {
            message = "Without contacts access, pick someone with Contacts above or type their number."
        }
    }

    val pickContact = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val uri: Uri? = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            scope.launch {
                // A picked contact that can't be read is ignored without a message.
                val contact = readPickedContact(context, uri) ?: return@launch
                // A picked contact already in the profile is neither listed nor selected.
                if (contact.key !in existingKeys) {
                    // Picking the same person again adds no second entry, but toggle still runs,
                    // so the repeat pick deselects them.
                    if (pickedContacts.none { it.key == contact.key }) pickedContacts.add(contact)
                    toggle(contact)
                }
            }
        }
    }

    /**
     * Saves the chosen phone numbers as a valid contacts.
     */
    fun save() {
        // Gather everything chosen so far (a picked contact, a device contact, or a
        // manual number), collapse duplicates by key so the same person isn't added twice
        // under two different selection styles, then add them all at once.
        val chosen = (pickedContacts + (phoneContacts ?: emptyList()))
            .distinctBy { it.key }
            .filter { it.key in selectedKeys }
            .map {
                EmergencyContact(
                    name = it.name,
                    phoneNumber = it.number,
                )
            }.toMutableList()

        // A blank or unparseable entry gives null; only a non-blank one that fails to parse is
        // reported below.
        val entered = normalizePhNumber(number)
        if (entered != null) {
            val key = numberKey(entered)
            if (key in existingKeys) {
                message = "That number is already in Family & Friends."
                return
            }
            // If the typed number matches a contact selected above, that contact is already in
            // chosen and is not added twice.
            if (key !in selectedKeys) {
                val trimmed = name.trim()
                chosen += EmergencyContact(
                    name = trimmed.ifEmpty { displayNumber(entered) },
                    phoneNumber = entered,
                )
            }
        } else if (number.isNotBlank()) {
            message = "That doesn't look like a phone number."
            return
        }

        if (chosen.isEmpty()) {
            message = "Choose someone, or type a number."
            return
        }
        // saving is set before the coroutine starts and cleared in both outcomes, so a failed save
        // can be retried.
        saving = true
        scope.launch {
            runCatching {
                // The profile is read again so contacts saved since this screen loaded are
                // counted; a missing profile starts from a default EmergencyProfile.
                val current = profileRepository.getProfile(userId) ?: EmergencyProfile()
                val already = current.contacts.map { numberKey(it.phoneNumber) }.toSet()
                // Dropping numbers the stored profile already holds keeps duplicates out even if
                // existing was stale.
                val fresh = chosen.filter { numberKey(it.phoneNumber) !in already }
                // Keep the list at five people at most; extra contacts are dropped.
                val capped = fresh.take((5 - current.contacts.size).coerceAtLeast(0))
                val updated = current.copy(contacts = current.contacts + capped)
                profileRepository.saveProfile(userId, updated)
            }.onSuccess {
                saving = false
                onDone()
            }.onFailure {
                // runCatching turns any exception from getProfile or saveProfile into this message
                // instead of leaving the screen.
                saving = false
                message = "Couldn't save. Check your connection and try again."
            }
        }
    }
}
