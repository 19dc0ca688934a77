/*
 * Builds the screen that adds emergency contacts to a user's profile, with no more than five saved
 * in total. On start it loads the saved contacts and, if contacts permission is already granted,
 * the phone's contacts. Candidates come from those suggestions, the system picker and a typed
 * number. Ticked candidates are tracked by number key in selected and checked against existingKeys
 * and the remaining room; save() turns them into EmergencyContact values and sends them to the
 * profile repository in one call. A separate path asks the circle repository for an invite link
 * and shares it, and message carries every error or note shown under the form.
 */
package com.peldetia.feature.safetycircle

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaButtonElevation
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every entry is a lower-case word, and Set membership is case-sensitive, so text has to be
 * lower-cased before it can match here.
 */
private val FAMILY_WORDS = setOf(
    "mama", "mom", "mommy", "mum", "nanay", "inay", "ina", "ma", "mother", "papa", "dad", "daddy", "tatay",
    "itay", "pa", "father", "ate", "kuya", "sis", "bro", "sister", "brother", "bunso", "diko", "sanko", "lola",
    "lolo", "grandma", "grandpa", "tita", "tito", "auntie", "aunt", "uncle", "ninang", "ninong", "wife",
    "husband", "hubby", "wifey", "mahal", "love", "babe", "baby", "hon", "honey",
)

/**
 * Adds people to the user's safety circle: picks from the phone's contacts, a search box, the
 * system contact picker and manual entry. The circle holds at most five contacts.
 */
@Composable
fun AddContactScreen(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    circleRepository: SafetyCircleRepository? = null,
    userName: String? = null,
    onOpenPeldetiaPlus: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Contacts already saved on the profile; they drive both the duplicate checks and the room
    // count below.
    var existing by remember { mutableStateOf(emptyList<EmergencyContact>()) }
    var query by remember { mutableStateOf("") }
    // Null means the phone's contacts have not been read, because permission is missing or not yet
    // granted; an empty list means they were read and none came back, and the suggestion card
    // shows different text for each case.
    var suggestions by remember { mutableStateOf<List<PhoneContact>?>(null) }
    // Contacts chosen through the system picker; they join the suggestions as candidates.
    val picked = remember { mutableStateListOf<PhoneContact>() }
    // Number keys of the candidates ticked for adding.
    val selected = remember { mutableStateListOf<String>() }
    var manualNumber by remember { mutableStateOf("") }
    // Optional name for a manually-entered number (typed or pasted); defaults to the number.
    var manualName by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var inviting by remember { mutableStateOf(false) }
    // Dismissing the ask only closes its picks; the search box below stays reachable.
    var askDismissed by remember { mutableStateOf(false) }

    // Lets the "Type a number" row move keyboard focus into the phone-number field.
    val numberFocus = remember { FocusRequester() }

    // Keyed on userId, so it runs again if the user changes. A failed profile load is swallowed
    // and treated as no saved contacts.
    LaunchedEffect(userId) {
        val profile = runCatching { profileRepository.getProfile(userId) }.getOrNull()
        existing = profile?.contacts ?: emptyList()
        if (hasContactsPermission(context)) {
            suggestions = readPhoneContacts(context)
        }
    }

    // Candidate keys are compared against these numberKey results throughout, so PhoneContact.key
    // and numberKey must agree for duplicates to be caught.
    val existingKeys = existing.map { numberKey(it.phoneNumber) }.toSet()
    // Free slots left: 3 saved gives 2; 5 or more saved gives 0, which hides the ask and disables
    // the add button.
    val room = (5 - existing.size).coerceAtLeast(0)
    // The typed number counts toward the total when it is valid and not already saved or ticked.
    val manualKey = normalizePhNumber(manualNumber)?.let { numberKey(it) }
    // For example, 1 ticked contact plus a valid, new typed number gives 2, which is the count
    // checked against room and shown on the button.
    val chosenCount = selected.size +
        if (manualKey != null && manualKey !in existingKeys && manualKey !in selected) 1 else 0

    // Resolves the ticked keys to contacts, validates the typed number, and writes everything at
    // once. Contact reads happen before the coroutine starts, so the write uses the state as it
    // was at tap time.
    fun save() {
        // picked comes first, so firstOrNull prefers the picker's copy of a contact. A ticked key
        // with no match in either list is dropped silently.
        val pool = picked + suggestions.orEmpty()
        val chosen = selected
            .mapNotNull { key -> pool.firstOrNull { it.key == key } }
            .map { EmergencyContact(name = it.name, phoneNumber = it.number) }
        val manualE164 = normalizePhNumber(manualNumber)
        // A non-blank but invalid number stops the whole save, ticked contacts included, so
        // nothing is half-added.
        if (manualNumber.isNotBlank() && manualE164 == null) {
            message = "That number doesn't look right."
            return
        }
        // The typed number is skipped when it is already saved or already ticked. A blank or
        // whitespace-only name falls back to the normalized number.
        val manual = manualE164
            ?.takeIf { numberKey(it) !in existingKeys && numberKey(it) !in selected }
            ?.let { EmergencyContact(name = manualName.trim().ifBlank { it }, phoneNumber = it) }
        val toAdd = chosen + listOfNotNull(manual)
        // Nothing to add ends silently, with no message and no coroutine.
        if (toAdd.isEmpty()) return
        scope.launch {
            saving = true
            message = null
            // Any exception from the repository counts as failure; the spinner is cleared either
            // way, and only success leaves the screen through onDone.
            val added = runCatching { profileRepository.addContacts(userId, toAdd) }.isSuccess
            saving = false
            if (added) onDone() else message = "Couldn't add to your circle. Try again."
        }
    }

    // Reading the phone's contacts needs READ_CONTACTS; once granted the suggestions load.
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            message = null
            // Suggestions load only after the grant; until then they stay null and the permission
            // prompt remains.
            scope.launch { suggestions = readPhoneContacts(context) }
        } else {
            message = "Contacts access is off. You can still search or enter a number."
        }
    }
    // Handles a contact chosen in the system phone picker. Only a RESULT_OK result that carries a
    // data URI is read; cancelling does nothing.
    val pickContact = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            scope.launch {
                // The content query runs on the IO dispatcher, reads only the first row's display
                // name and number, and use closes the cursor. A missing row gives null.
                val row = withContext(Dispatchers.IO) {
                    context.contentResolver.query(
                        uri,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
                    }
                }
                // A contact whose number fails normalization is treated the same as an unreadable
                // one.
                val e164 = row?.second?.let { normalizePhNumber(it) }
                if (row == null || e164 == null) {
                    message = "Couldn't read a number from that contact."
                    return@launch
                }
                // A missing display name falls back to the normalized number.
                val contact = PhoneContact(name = row.first ?: e164, number = e164)
                // Branch order matters: a saved contact gets a note, one that is already ticked is
                // left alone without an error, and only a new contact is checked against the room
                // limit.
                when {
                    contact.key in existingKeys -> message = "${contact.name} is already in your circle."
                    contact.key in selected -> Unit
                    chosenCount >= room -> message = "Your circle has room for $room more."
                    else -> {
                        message = null
                        // Stored in picked so the contact appears in the candidate list and can be
                        // resolved by save(), even if it is not among the phone suggestions.
                        if (picked.none { it.key == contact.key }) picked.add(contact)
                        selected.add(contact.key)
                    }
                }
            }
        }
    }

    // What the ask offers: suggestions not already saved, at most the remaining room.
    val picks = peldetiaPicks(suggestions.orEmpty(), existingKeys, room)
    CirclePageBackdrop(modifier.fillMaxSize()) {
        val scrollState = rememberScrollState()
        // The form scrolls above the add button, which stays pinned at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Weight 1 makes this scrolling column take all the height left over by the button
            // row. The imePadding on the outer column keeps the button above the keyboard.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                CircleTitle("Add someone else", "Search or enter their details.", onBack)
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The ask offers the best picks until it is dismissed or the circle is full.
                    if (!askDismissed && room > 0) {
                        // The lambdas are, in order: ask for contacts permission, tick all picks
                        // and save at once, tick all picks without saving, and dismiss.
                        PeldetiaAsk(
                            suggestions != null,
                            picks,
                            room,
                            { askPermission.launch(Manifest.permission.READ_CONTACTS) },
                            {
                                // Keys already present are skipped, so selected never holds a
                                // duplicate. save() runs straight after and reads the updated
                                // list, because a snapshot list shows its own changes immediately.
                                for (contact in picks) {
                                    if (!selected.contains(contact.key)) {
                                        selected.add(contact.key)
                                    }
                                }
                                askDismissed = true
                                save()
                            },
                            {
                                // Same ticking as above, but the user still confirms with the add
                                // button.
                                for (contact in picks) {
                                    if (!selected.contains(contact.key)) {
                                        selected.add(contact.key)
                                    }
                                }
                                askDismissed = true
                            },
                            { askDismissed = true },
                        )
                    }

                    // Typing filters the candidates below by name or by digits of the number.
                    SearchBox(query, { query = it }, suggestions != null)

                    RefCard {
                        Text(
                            "Choose from your contacts",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Opens the system picker on phone-number rows, so the
                                    // returned URI points at a single number rather than a whole
                                    // contact.
                                    pickContact.launch(
                                        Intent(
                                            Intent.ACTION_PICK,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        )
                                    )
                                }
                                .padding(16.dp),
                        )
                        Text(
                            "Type a number",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { numberFocus.requestFocus() }
                                .padding(16.dp),
                        )
                        // Without a circle repository, the invite row becomes an upgrade link
                        // instead.
                        if (circleRepository == null) {
                            Text(
                                "Upgrade to Peldetia+",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onOpenPeldetiaPlus() }
                                    .padding(16.dp),
                            )
                        } else {
                            Text(
                                if (inviting) "Creating link\u2026" else "Send invite link",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !inviting) {
                                        // inviting disables this row while the request runs, so
                                        // repeated taps cannot start several requests. A failed or
                                        // thrown request shows a message rather than sharing
                                        // anything.
                                        scope.launch {
                                            inviting = true
                                            message = null
                                            val invite = runCatching { circleRepository.getInvite(userId) }.getOrNull()
                                            inviting = false
                                            if (invite != null) {
                                                SafetyCircleShare.shareInvite(context, invite, userName)
                                            } else {
                                                message = "Couldn't create an invite link."
                                            }
                                        }
                                    }
                                    .padding(16.dp),
                            )
                        }
                    }

                    // Shown only when the invite row is the one offered.
                    if (circleRepository != null) {
                        Text(
                            "Invite link is part of Peldetia+, for people with Peldetia: they join your Safety Circle and can check in with you.",
                            modifier = Modifier.padding(horizontal = 6.dp),
                            color = PeldetiaTheme.colors.taupe,
                            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, lineHeight = 16.sp),
                        )
                    }

                    // distinctBy keeps the first occurrence of each key, so a picker copy takes
                    // precedence over the same number from the suggestions.
                    val candidates = (picked + suggestions.orEmpty()).distinctBy { it.key }
                    // Strips the leading "63", then a leading "0", from the typed digits. For
                    // example, "+63 917" becomes "63917" and then "917", and "0917" becomes "917",
                    // so both match keys containing "917".
                    val digits = query.filter { it.isDigit() }.removePrefix("63").removePrefix("0")
                    // A blank query shows every candidate. Otherwise a row matches on the trimmed
                    // query inside its name, ignoring case, or on the stripped digits inside its
                    // key; a query with no digits matches by name alone.
                    val shown = candidates.filter {
                        query.isBlank() ||
                            it.name.contains(query.trim(), ignoreCase = true) ||
                            (digits.isNotEmpty() && it.key.contains(digits))
                    }
                    RefSectionHeader(null, "Suggested", if (room == 0) "List full" else "Room for $room")
                    RefCard {
                        when {
                            // The permission prompt appears only while suggestions are unread.
                            // After a read, an empty list shows "No contacts to suggest." for a
                            // blank query and "No matches." otherwise.
                            shown.isEmpty() && suggestions == null -> Text(
                                "Allow access to your contacts to see suggestions.",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { askPermission.launch(Manifest.permission.READ_CONTACTS) }
                                    .padding(16.dp),
                            )
                            shown.isEmpty() -> Text(
                                if (query.isBlank()) "No contacts to suggest." else "No matches.",
                                modifier = Modifier.padding(16.dp),
                            )
                            else -> shown.forEach { contact ->
                                val inCircle = contact.key in existingKeys
                                val chosen = contact.key in selected
                                // Ticked and already-saved rows both get a check mark, but saved
                                // rows are not clickable, so they can never be unticked or added
                                // again.
                                Text(
                                    if (chosen || inCircle) "\u2713 ${contact.name}" else contact.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !inCircle) {
                                            // Unticking is always allowed; ticking is refused once
                                            // chosenCount reaches room. For example, with room 2
                                            // and 2 already ticked, a third tap shows the room
                                            // note instead.
                                            when {
                                                chosen -> selected.remove(contact.key)
                                                chosenCount >= room -> message = "Your circle has room for $room more."
                                                else -> {
                                                    message = null
                                                    selected.add(contact.key)
                                                }
                                            }
                                        }
                                        .padding(16.dp),
                                )
                            }
                        }
                    }

                    RefSectionHeader(null, "Enter manually")
                    RefCard {
                        ManualField(
                            Icons.Outlined.Phone,
                            manualNumber,
                            {
                                // Editing the number clears any old note, such as the
                                // invalid-number error from save().
                                manualNumber = it
                                message = null
                            },
                            "Phone number",
                            KeyboardType.Phone,
                            Modifier.focusRequester(numberFocus),
                        )
                        ManualField(
                            Icons.Outlined.Person,
                            manualName,
                            { manualName = it },
                            "Name (optional)",
                            KeyboardType.Text,
                        )
                    }

                    // All notes and errors share this one line, and each new event replaces the
                    // previous one. The accessibility description prefixes it with "Note: ".
                    if (message != null) {
                        Text(
                            message!!,
                            modifier = Modifier
                                .padding(horizontal = 6.dp)
                                .semantics { contentDescription = "Note: " + message },
                            color = PeldetiaTheme.colors.colorStatusFailed,
                            style = PeldetiaTypography.chatStatus,
                        )
                    }
                }
            }

            // The button is enabled for any non-blank typed number, even an invalid one, so that
            // save() can report the error. It stays disabled while a save runs or when no room is
            // left.
            val canSave = !saving && room > 0 && (selected.isNotEmpty() || manualNumber.isNotBlank())
            Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                val background = if (canSave) {
                    PeldetiaTheme.colors.berry
                } else {
                    // When disabled, the berry colour is blended 45% of the way toward shell
                    // instead of being given a separate colour.
                    lerp(PeldetiaTheme.colors.berry, PeldetiaTheme.colors.shell, 0.45f)
                }
                // Elevation is applied only when the button is enabled, and the clip comes before
                // the background, so the pill shape bounds both the fill and the click ripple.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .then(if (canSave) Modifier.peldetiaButtonElevation(4.dp) else Modifier)
                        .clip(PeldetiaShapes.pill)
                        .background(background)
                        .clickable(enabled = canSave, role = Role.Button) { save() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner sits before the label, and the label starts with two spaces to
                    // separate it from the spinner.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = PeldetiaTheme.colors.onBerry,
                            strokeWidth = 2.dp,
                        )
                    }
                    // The count appears only for more than one contact, for example "Add 3 to
                    // circle"; a single contact reads "Add to circle".
                    Text(
                        if (saving) {
                            "  Adding\u2026"
                        } else if (chosenCount > 1) {
                            "Add $chosenCount to circle"
                        } else {
                            "Add to circle"
                        },
                        color = PeldetiaTheme.colors.onBerry,
                        style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        // Given the form's scroll state and placed after the column in the backdrop's content.
        PeldetiaStatusBarScrim(scrollState)
    }
}
