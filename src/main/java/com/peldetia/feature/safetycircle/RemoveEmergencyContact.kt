/*
 * Performs a read-modify-write on the user's stored profile, dropping one contact by position and
 * saving a copy, then hands the repository, user id and state holder to the caller's loader so the
 * screen's contact list is refreshed.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableState
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.EmergencyProfileRepository

// ───────────────────────────────────────────────
// HELPERS
// ───────────────────────────────────────────────

// Removes the contact at the given index, then reloads the contact list through the screen's loader.
internal suspend fun removeEmergencyContact(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    index: Int,
    contacts: MutableState<List<EmergencyContact>?>,
    load: suspend (EmergencyProfileRepository, String, MutableState<List<EmergencyContact>?>) -> Unit
) {
    // If no profile is stored, a default EmergencyProfile is used, so only the index check below
    // decides whether a save happens.
    val currentProfile = profileRepository.getProfile(userId) ?: EmergencyProfile()
    // An out-of-range index, such as 3 when there are two contacts, skips the save entirely.
    if (index in currentProfile.contacts.indices) {
        val updatedContacts = currentProfile.contacts.toMutableList()
        updatedContacts.removeAt(index)
        profileRepository.saveProfile(userId, currentProfile.copy(contacts = updatedContacts))
    }
    // This reload runs even when nothing was removed.
    load(profileRepository, userId, contacts)
}
