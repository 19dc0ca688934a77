/*
 * Loads phone contacts for adding to a safety circle and suggests some of them. The whole phone
 * book or a single picked contact is read on the IO dispatcher. Each number is normalised with
 * normalizePhNumber and keyed with numberKey, so the same number is recognised across entries.
 * peldetiaPicks then drops contacts whose keys are already added and limits its picks to the room
 * left.
 */
package com.peldetia.feature.safetycircle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// =============================================================================
//  REAL CONTACTS
// =============================================================================

private const val MAX_CONTACTS = 500
private const val MAX_SUGGESTIONS = 5

/**
 * Suggests up to five contacts that are not added yet and are starred or look like family,
 * starred family members first.
 */
private fun peldetiaPicks(
    contacts: List<PhoneContact>,
    existingKeys: Set<String>,
    room: Int,
): List<PhoneContact> {
    if (room <= 0) return emptyList()

    // True when any word of the name is one of the family words.
    fun isFamily(name: String): Boolean =
        name.lowercase().split("""[^\p{L}]+""".toRegex()).any { it in FAMILY_WORDS }

    val candidates = contacts
        .filter { it.key !in existingKeys && (it.starred || isFamily(it.name)) }
        .sortedByDescending { it.starred && isFamily(it.name) }
    // For example, room 3 gives at most 3 picks and room 10 gives at most 5.
    return candidates.take(minOf(room, MAX_SUGGESTIONS))
}

private fun Context.hasContactsPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Reads up to 500 phone-book entries on the IO dispatcher, keeping one entry per number key.
 * Any failure gives an empty list.
 */
private suspend fun Context.readPhoneContacts(): List<PhoneContact> = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = contentResolver
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.STARRED,
        )
        // Starred rows come first, so when the 500-row cap cuts the list short, the starred
        // contacts are the ones kept.
        val sort = "${ContactsContract.CommonDataKinds.Phone.STARRED} DESC, " +
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"

        resolver.query(uri, projection, null, null, sort)?.use { cursor ->
            buildList {
                // Only added rows count toward the cap; rows skipped for a blank name or an
                // unusable number do not.
                while (cursor.moveToNext() && size < MAX_CONTACTS) {
                    // A missing or blank name skips the row, unlike readPickedContact, which falls
                    // back to the number.
                    val name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                    val rawNumber = cursor.getString(1).orEmpty()
                    val normalised = normalizePhNumber(rawNumber) ?: continue
                    // A STARRED value of 1 marks the contact as starred; any other value counts as
                    // not starred.
                    val starred = cursor.getInt(2) == 1
                    add(
                        PhoneContact(
                            name = name,
                            number = normalised,
                            key = numberKey(normalised),
                            starred = starred,
                        ),
                    )
                }
            }.distinctBy { it.key }
        }.orEmpty()
    }.getOrDefault(emptyList())
}

/**
 * Reads the first row of a picked contact's URI. Returns null when the row is missing, has no
 * usable number, or the read fails; a blank name falls back to the display form of the number.
 */
private suspend fun Context.readPickedContact(uri: Uri): PhoneContact? =
    withContext(Dispatchers.IO) {
        runCatching {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val rawNumber = cursor.getString(1).orEmpty()
                val normalised = normalizePhNumber(rawNumber) ?: return@use null
                val name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: displayNumber(normalised)
                PhoneContact(name = name, number = normalised, key = numberKey(normalised))
            }
        }.getOrNull()
    }
