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
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaSmileAvatar
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.peldetiaButtonElevation
import com.peldetia.designsystem.peldetiaElevation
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
        if (context.hasContactsPermission()) {
            suggestions = context.readPhoneContacts()
        }
    }

    // Candidate keys are compared against these numberKey results throughout, so PhoneContact.key
    // and numberKey must agree for duplicates to be caught.
    val existingKeys = existing.map { numberKey(it.phoneNumber) }.toSet()
    // Free slots left: 3 saved gives 2; 5 or more saved gives 0, which hides the ask and disables
    // the add button.
    val room = (MAX_FAMILY_CONTACTS - existing.size).coerceAtLeast(0)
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
        if (toAdd.size > room) {
            message = "Your circle has room for $room more."
            return
        }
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
            scope.launch { suggestions = context.readPhoneContacts() }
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
                val contact = PhoneContact(name = row.first ?: e164, number = e164, key = numberKey(e164))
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
                                            // The link is made for the household this user owns; without Peldetia+ on
                                            // it, the upsell opens instead and no link is made.
                                            val hid = runCatching { circleRepository.getOrCreateOwnedHousehold(userId) }.getOrNull()
                                            val plus = hid != null && runCatching { circleRepository.hasPeldetiaPlus(hid) }.getOrDefault(false)
                                            val invite = if (hid == null || !plus) null else runCatching {
                                                SafetyCircleRepository.inviteLinkFor(circleRepository.createInviteLink(hid, userId, userName.orEmpty()))
                                            }.getOrNull()
                                            inviting = false
                                            if (invite != null) {
                                                SafetyCircleShare.shareInvite(context, invite, userName)
                                            } else if (hid != null && !plus) {
                                                onOpenPeldetiaPlus()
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

/**
 * Saves the chosen phone numbers as a valid contacts.
 */
private suspend fun EmergencyProfileRepository.addContacts(userId: String, chosen: List<EmergencyContact>) {
    // The profile is read again so contacts saved since this screen loaded are
    // counted; a missing profile starts from a default EmergencyProfile.
    val current = getProfile(userId) ?: EmergencyProfile()
    val already = current.contacts.map { numberKey(it.phoneNumber) }.toSet()
    // Dropping numbers the stored profile already holds keeps duplicates out even if
    // existing was stale.
    val fresh = chosen.filter { numberKey(it.phoneNumber) !in already }
    // Keep the list at five people at most; extra contacts are dropped.
    val capped = fresh.take((MAX_FAMILY_CONTACTS - current.contacts.size).coerceAtLeast(0))
    val updated = current.copy(contacts = current.contacts + capped)
    saveProfile(userId, updated)
}

/**
 * Selects or deselects a contact, unless there's no room left for another one.
 */
internal fun toggle(
    selectedKeys: SnapshotStateList<String>,
    selectedCount: Int,
    roomLeft: Int,
    message: MutableState<String?>,
    contact: PhoneContact,
) {
    message.value = null
    when {
        // Deselecting is always allowed, whatever the cap.
        contact.key in selectedKeys -> selectedKeys.remove(contact.key)
        // With 3 saved and 2 already selected, selectedCount equals roomLeft, so a third pick
        // sets the message instead of selecting.
        selectedCount < roomLeft -> selectedKeys.add(contact.key)
        else -> message.value = when {
            roomLeft == 0 -> "Your list is full (5 people)."
            else -> "There's only room for $roomLeft more."
        }
    }
}

/*
 * Provides two building blocks for the add-contact screen: a rounded search field and a tappable
 * icon-and-label tile. SearchBox holds no text state of its own. The caller owns the query,
 * receives every edit through onQueryChange, and must pass the new value back for the field to
 * change. WayToAdd applies the caller's modifier before its own, so sizing or weight set by the
 * parent wraps the rounded, clickable area.
 */
/**
 * Single-line contact search field. A placeholder is shown while [query] is empty;
 * its text depends on whether searching is [enabled].
 */
@Composable
private fun SearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Clip comes before background so the fill takes the 18dp rounded shape, and the border reuses
    // that shape. Padding comes last, so only the icon and text are inset while the fill covers
    // the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative, so its null description keeps screen readers on the field's own
        // description instead.
        Icon(
            imageVector = PeldetiaIcons.searchConversations,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PeldetiaTheme.colors.taupe,
        )
        // weight(1f) gives the field all the width left after the icon. When enabled is false,
        // input is blocked, and the decoration box below switches the placeholder hint.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            enabled = enabled,
            singleLine = true,
            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .semantics { contentDescription = "Search your contacts" },
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the query is empty and vanishes once the
                    // first character arrives.
                    if (query.isEmpty()) {
                        Text(
                            text = if (enabled) {
                                "Search name or phone number…"
                            } else {
                                "Allow contacts below to search them"
                            },
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.taupe,
                        )
                    }
                    // field() must be called or no text or cursor is drawn. Calling it after the
                    // placeholder draws it above that text in the same Box.
                    field()
                }
            },
        )
    }
}

@Composable
internal fun WayToAdd(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip precedes clickable so the press ripple stays inside the 16dp corners. Padding comes
    // after, so the vertical 6dp is still part of the touch target.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RefIconDisc(icon, size = 46.dp)
        // The chatStatus style is overridden to 13sp medium, and the 6dp top padding separates the
        // label from the 46dp disc.
        Text(
            text = text,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/*
 * Renders one row of a phone-contact suggestion list as a checkbox-like item. Tapping calls
 * onToggle unless the contact is already added. isPicked tints the row and fills the trailing
 * marker. The row merges into one accessibility node. Selection state belongs to the caller, and
 * the row only reflects isPicked and isAdded and reports taps.
 */
/**
 * index is used only to choose the avatar tint, so the same position always gets the same color.
 */
@Composable
internal fun SuggestionRow(
    contact: PhoneContact,
    index: Int,
    isAdded: Boolean,
    isPicked: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPicked) PeldetiaTheme.colors.blush.copy(alpha = 0.6f) else Color.Transparent)
            .clickable(
                enabled = !isAdded,
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics(mergeDescendants = true) {
                selected = isPicked
                // For name "Ana" with isAdded true this yields "Ana, " then the formatted number,
                // then ". Already added.", using the same displayNumber output as the visible
                // text.
                contentDescription = buildString {
                    append(contact.name)
                    append(", ")
                    append(displayNumber(contact.number))
                    if (isAdded) append(". Already added.")
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(name = contact.name, color = personTint(index), size = 46.dp)
        // weight(1f) gives the text column the width left after the avatar and marker, which
        // pushes the marker to the row's end.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                text = contact.name,
                style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                color = PeldetiaTheme.colors.cocoaInk,
            )
            Text(
                text = displayNumber(contact.number),
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                color = PeldetiaTheme.colors.taupe,
            )
        }
        // An added row shows the tag instead of the marker, but its background still follows
        // isPicked.
        if (isAdded) {
            // Already a contact — informational, not selectable.
            RefTag(text = "Added", color = PeldetiaTheme.colors.colorStatusConfirmed)
        } else {
            // Selection marker: a circle that fills with berry when picked,
            // hollow ring when not.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isPicked) PeldetiaTheme.colors.berry else Color.Transparent)
                    .border(
                        width = 1.5.dp,
                        color = if (isPicked) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blushDeep,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon has no description because the row's selected semantics already
                // state the picked state.
                if (isPicked) {
                    Icon(
                        imageVector = PeldetiaIcons.Confirmed,
                        contentDescription = null,
                        tint = PeldetiaTheme.colors.onBerry,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

/*
 * Provides two private composables for an entry form: a single-line text field row with a leading
 * icon, and a pill-shaped outlined button. Neither keeps any state. The caller owns the field text
 * and gets each edit back through onValueChange, and button taps go out through onClick.
 */
// A single-line entry field with a leading icon, an optional label shown once
// text is entered, and the placeholder doubling as the content description.
@Composable
internal fun ManualField(
    icon: ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // The row is at least 56dp tall and has 16dp of horizontal padding. Taller content makes the
    // row grow instead of being clipped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so contentDescription is null and screen readers skip it. The
        // field's own semantics carry the placeholder instead.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = PeldetiaTheme.colors.taupe,
            modifier = Modifier.size(18.dp),
        )
        // The label shows only when there is text, because until then the placeholder fills that
        // space. For example, with label "Phone", an empty value shows no label, and the value
        // "123" shows "Phone" before it.
        if (label != null && value.isNotEmpty()) {
            Text(
                text = label,
                style = PeldetiaTypography.body,
                color = PeldetiaTheme.colors.taupe,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
        // The caller's modifier is applied to this field, not to the row. weight(1f) gives the
        // field all the width the row has left. The start padding repeats the label check: 8dp
        // after a visible label, otherwise 16dp after the icon.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .weight(1f)
                .padding(start = if (label != null && value.isNotEmpty()) 8.dp else 16.dp)
                .semantics { contentDescription = placeholder },
            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn beneath the inner field only while the value is
                    // empty, so it disappears on the first typed character.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.taupe,
                        )
                    }
                    // The inner field must be called here, or the editable text and cursor are
                    // never drawn.
                    inner()
                }
            },
        )
    }
}

/**
 * A text-only button: the label itself is shaped, bordered and made clickable.
 */
@Composable
internal fun OutlineButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clipping before clickable keeps the ripple inside the pill, and
    // padding after clickable puts the spacing inside both the tap area and the border.
    Text(
        text = label,
        style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        color = PeldetiaTheme.colors.berry,
        modifier = modifier
            .clip(PeldetiaShapes.pill)
            .border(1.5.dp, PeldetiaTheme.colors.berry, PeldetiaShapes.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    )
}

/*
 * Draws a card in which Peldetia offers to search the phone's contacts for family, then lists the
 * people it suggests and offers follow-up actions. The text, the visible rows and the buttons all
 * depend on two inputs. When askedPermission is false the card shows the invitation. When it is
 * true, the card either lists the candidates or asks the user to tick people. The composable keeps
 * no state of its own: each tap goes up through a callback, and the caller redraws the card with
 * new inputs. Row avatars, tints and number formatting come from PersonAvatar, personTint and
 * displayNumber.
 */
// Family suggestion card: Peldetia's message, the suggested contacts and the two action buttons.
@Composable
private fun PeldetiaAsk(
    askedPermission: Boolean,
    candidates: List<PhoneContact>,
    room: Int,
    onFindFamily: () -> Unit,
    onAddFamily: () -> Unit,
    onManualPick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One shape is shared by the elevation, clip and border so the shadow, the clipped background
    // and the outline all follow the same 24dp corners. Elevation comes before clip so the shadow
    // is not cut off by the clip.
    val shape = RoundedCornerShape(24.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .peldetiaElevation(5.dp, shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.blush.copy(alpha = 0.55f))
            .border(1.dp, PeldetiaTheme.colors.blushDeep, shape)
            .padding(16.dp),
    ) {
        Row {
            PeldetiaSmileAvatar(size = 44.dp)
            // weight(1f) gives this column whatever width is left beside the 44dp avatar. Long
            // messages then wrap instead of pushing the row wider.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    "Peldetia",
                    style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    color = PeldetiaTheme.colors.berry,
                )
                Text(
                    text = when {
                        // Before permission: invitation to search the contacts.
                        !askedPermission ->
                            "Want me to find your family in your contacts? I'll look for your favourites and names like Mama, Papa or Ate."
                        candidates.isEmpty() ->
                            "I couldn't tell who's family from the names. Tick the people I should text below."
                        candidates.size == 1 ->
                            "I found someone who might be family. Want me to add them?"
                        else ->
                            "I found ${candidates.size} people who might be family. Want me to add them?"
                    },
                    color = PeldetiaTheme.colors.cocoaInk,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // Rows appear only after permission has been asked. Before that, any candidates passed in
        // are ignored.
        if (askedPermission && candidates.isNotEmpty()) {
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                candidates.forEachIndexed { index, contact ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(PeldetiaTheme.colors.shell)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The tint is chosen by list position, not by contact, so a contact's
                        // colour can change if the candidate order changes.
                        PersonAvatar(contact.name, personTint(index), 34.dp)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(
                                contact.name,
                                style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                                color = PeldetiaTheme.colors.cocoaInk,
                            )
                            Text(
                                displayNumber(contact.number),
                                style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp),
                                color = PeldetiaTheme.colors.taupe,
                            )
                        }
                    }
                }
            }
        }
        Text(
            "Your contacts stay on your phone.",
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp),
            modifier = Modifier.padding(top = 10.dp),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No primary button once the scan found nobody or there is nothing to add.
            val addLabel = when {
                !askedPermission -> "Yes, find them"
                // After the scan, the primary button is hidden when there are no candidates. It is
                // also hidden when room is zero or negative, even if candidates exist.
                // For example, two candidates with room 5 give "Add all 2", while two
                // candidates with room 0 give no button.
                candidates.isEmpty() || room <= 0 -> null
                candidates.size == 1 -> "Add them"
                else -> "Add all ${candidates.size}"
            }
            if (addLabel != null) {
                // The click handler follows askedPermission: false calls onFindFamily and true
                // calls onAddFamily. Because this box exists only when addLabel is non-null,
                // onAddFamily can only fire when at least one candidate is listed.
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(PeldetiaShapes.pill)
                        .background(PeldetiaTheme.colors.berry)
                        .clickable(role = Role.Button, onClick = if (askedPermission) onAddFamily else onFindFamily)
                        .padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        addLabel,
                        color = PeldetiaTheme.colors.onBerry,
                        style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            val ghostLabel = when {
                !askedPermission -> "I'll add them myself"
                candidates.isNotEmpty() -> "Let me choose"
                else -> "OK"
            }
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .clip(PeldetiaShapes.pill)
                    .clickable(role = Role.Button, onClick = if (askedPermission && candidates.isNotEmpty()) onManualPick else onDismiss)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    ghostLabel,
                    color = PeldetiaTheme.colors.berry,
                    style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/*
 * Loads phone contacts for adding to a safety circle and suggests some of them. The whole phone
 * book or a single picked contact is read on the IO dispatcher. Each number is normalised with
 * normalizePhNumber and keyed with numberKey, so the same number is recognised across entries.
 * peldetiaPicks then drops contacts whose keys are already added and limits its picks to the room
 * left.
 */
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
internal suspend fun Context.readPhoneContacts(): List<PhoneContact> = withContext(Dispatchers.IO) {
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
internal suspend fun Context.readPickedContact(uri: Uri): PhoneContact? =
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
