/*
 * Shows the add-or-edit form for one emergency contact and writes the result into the user's
 * stored emergency profile. The screen first loads the profile to get the user's own name for the
 * message preview and, when editing, to prefill the fields. Saving and removing both go through
 * one local write helper. It re-reads the profile, applies withContact or withoutContact to the
 * contact list, saves it, and then calls onDone. The phone field holds only the local digits: the
 * stored number loses its dial code on load and gets one back on save.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaDialogLink
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import com.peldetia.designsystem.components.PeldetiaRoomDialog
import com.peldetia.designsystem.components.PeldetiaRoomHero
import com.peldetia.designsystem.components.PeldetiaSmileAvatar
import com.peldetia.designsystem.components.peldetiaPersonTint

import kotlinx.coroutines.launch

/**
 * Add or edit an emergency contact. The user can both *save* (add/edit) and *remove* a contact
 * here; [onDone] returns to the contact list either way. Also previews what Peldetia actually sends.
 *
 * The PH dial code is fixed: the number field shows [PH_DIAL_CODE] as a label, and it is
 * prepended on save.
 *
 * @param userId the signed-in user's id — keys every profile read/write.
 * @param contactIndex the contact being edited, or `null` when adding a new one.
 * @param onDone called after the contact is saved/removed, to return to the contact list.
 */
@Composable
fun ContactEditScreen(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    contactIndex: Int?,
    onDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Form state lives in remember only, so it survives recomposition; on a fresh composition it
    // is empty until the LaunchedEffect below refills it.
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var relationship by remember { mutableStateOf<String?>(null) }
    var ownName by remember { mutableStateOf<String?>(null) }
    // Set true for the whole repository round-trip in write; it disables the save button through
    // canSave and marks the remove dialog busy.
    var saving by remember { mutableStateOf(false) }
    var askingRemove by remember { mutableStateOf(false) }

    // Coroutine scope tied to this composable, so a save still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Load the user's own name for the message preview, and — when editing — prefill the contact.
    LaunchedEffect(userId, contactIndex) {
        // The effect is keyed on userId and contactIndex, so this load runs again if either key
        // changes.
        val profile = profileRepository.getProfile(userId)
        ownName = profile?.name
        // A null index becomes -1, and getOrNull(-1) is null, so add mode never prefills. An index
        // past the end of the list also leaves the fields blank.
        profile?.contacts?.getOrNull(contactIndex ?: -1)?.let { contact ->
            name = contact.name
            relationship = contact.relationship
            // The dial code is shown as a fixed label, so strip it from the stored value.
            number = contact.phoneNumber.orEmpty().removePrefix(PH_DIAL_CODE).trimStart()
        }
    }

    // Apply [update] to the saved contact list and store the profile, then return to the contact list.
    fun write(update: (List<EmergencyContact>) -> List<EmergencyContact>) {
        // The flag is set before launch, so the button is disabled in the same frame as the tap,
        // before any repository call starts.
        saving = true
        scope.launch {
            // Profile is read again here rather than reused from the load, so update works on the
            // latest stored contacts. With no stored profile, a default EmergencyProfile is filled
            // in.
            val profile = profileRepository.getProfile(userId) ?: EmergencyProfile()
            // Only contacts is replaced by copy; every other profile field is written back as
            // read.
            val updated = profile.copy(contacts = update(profile.contacts))
            profileRepository.saveProfile(userId, updated)
            saving = false
            // onDone runs only after saveProfile returns, so the contact list opens on
            // already-stored data.
            onDone()
        }
    }

    val isEdit = contactIndex != null
    val shownName = name.trim()
    // Both fields must hold non-space text. A number of only spaces counts as blank, so it cannot
    // be saved.
    val canSave = !saving && name.isNotBlank() && number.isNotBlank()
    // Tint tracks the same palette index this contact got in the list.
    val tint = peldetiaPersonTint(contactIndex ?: 0)

    OnboardingPage(onBack, modifier, false) {
        // Edit: the contact's initials over the illustration. Add: the illustration alone.
        PeldetiaRoomHero(height = 190.dp) {
            // Initials come from splitting on single spaces and taking the first letter of each
            // word. For example, "Maria Clara Santos" gives "MC"; empty pieces from double spaces
            // are dropped by mapNotNull.
            if (isEdit && shownName.isNotBlank()) {
                Text(
                    text = shownName.split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase(),
                    color = PeldetiaTheme.colors.onBerry,
                    style = PeldetiaTypography.label,
                    fontSize = 40.sp,
                )
            }
        }
        Spacer(Modifier.height(PeldetiaSpacing.md))

        EditCard {
            // The contact's initial on the tint of their palette slot, beside the name field.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 46dp circle filled with the palette tint; it shows the first letter of the
                // trimmed name, or "?" while the name is blank.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(tint),
                ) {
                    Text(
                        text = shownName.take(1).uppercase().ifEmpty { "?" },
                        color = PeldetiaTheme.colors.cocoaInk,
                        style = PeldetiaTypography.label,
                    )
                }
                // Edits the raw name; trimming happens only in shownName for display and in
                // withContact on save.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text("Name", color = PeldetiaTheme.colors.taupe) },
                    singleLine = true,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(12.dp))

            // A fixed, non-editable dial-code label followed by the local-number input
            // (kept raw on `number`; the dial code is prepended on save).
            OutlinedTextField(
                value = number,
                onValueChange = { number = it },
                leadingIcon = { PhoneCountryPrefix() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(12.dp))

            // The selected relationship is passed back in from screen state, so chip highlighting
            // follows the prefilled value too.
            RelationshipChips(selected = relationship, onPick = { relationship = it })
        }

        Spacer(Modifier.height(PeldetiaSpacing.md))

        // The preview uses the trimmed name, so it updates live as the user types.
        WhatPeldetiaSends(ownName = ownName, shownName = shownName)

        Spacer(Modifier.height(PeldetiaSpacing.lg))

        // Passes contactIndex straight through: null appends a new contact, and an in-range index
        // replaces that contact in place. The relationship is always given explicitly, so
        // withContact's default is not used here.
        PeldetiaPrimaryButton(
            text = if (saving) "Saving…" else "Save contact",
            onClick = {
                write { savedContacts -> savedContacts.withContact(contactIndex, name, number, relationship) }
            },
            enabled = canSave,
            icon = PeldetiaIcons.arrowForward,
        )

        // Edit-only: removing the contact, with a confirmation alert.
        if (isEdit) {
            // Label falls back to "Remove this contact" while the name field is blank.
            OnboardingTextLink(
                text = "Remove ${shownName.ifBlank { "this contact" }}",
                onClick = { askingRemove = true },
            )
        }

        Spacer(Modifier.height(PeldetiaSpacing.md))
    }

    // Confirmation alert before the (permanent) remove — keeps accidental taps safe. Shown only in
    // edit mode, since a new (unsaved) contact has nothing to remove.
    if (askingRemove && contactIndex != null) {
        // The contactIndex null check in the condition above also smart-casts it to Int for
        // withoutContact.
        val who = shownName.ifBlank { "this contact" }
        // Confirming closes the dialog first and then starts write; dismissing or tapping the keep
        // link only clears askingRemove.
        PeldetiaRoomDialog(
            onDismiss = { askingRemove = false },
            label = "FAMILY & FRIENDS",
            title = "Remove $who?",
            message = "They won't be texted if an emergency starts.",
            primaryLabel = "Remove",
            onPrimary = {
                askingRemove = false
                write { savedContacts -> savedContacts.withoutContact(contactIndex) }
            },
            links = listOf(
                PeldetiaDialogLink(
                    label = "Keep $who",
                    onClick = { askingRemove = false },
                ),
            ),
            persistent = saving,
        )
    }
}

/** Card surface for the contact-edit form — a rounded, bordered, elevated panel. */
@Composable
private fun EditCard(content: @Composable () -> Unit) {
    // One shape is shared by elevation, clip and border so all three follow the same 24dp corners.
    val shape = RoundedCornerShape(24.dp)
    // Clip comes after elevation so the shadow is drawn outside the clipped area; the background
    // and border are then drawn inside the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .peldetiaElevation(elevation = 5.dp, shape = shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
            .padding(16.dp),
        content = { content() },
    )
}

/** The relationship presets. */
private val RELATIONSHIPS = listOf("Nanay", "Tatay", "Ate", "Kuya", "Partner", "Friend")

/** The fixed Philippines dial code — a non-editable label, not free typing. */
private const val PH_DIAL_CODE = "+63"

/**
 * Tappable preset chips for the contact's relationship. Selecting one fills the relationship;
 * the contact stores it on save.
 */
@Composable
internal fun RelationshipChips(
    selected: String?,
    onPick: (String) -> Unit,
) {
    // FlowRow wraps the six presets onto more lines when the width runs out, keeping 8dp gaps both
    // ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Matching ignores case, so a stored "nanay" still highlights the "Nanay" chip. Tapping
        // the selected chip picks it again, so this row offers no way to clear a choice.
        RELATIONSHIPS.forEach { option ->
            val isSelected = option.equals(selected, ignoreCase = true)
            // Each chip is a clickable Text with a Button role and a selected semantics flag, so
            // accessibility services announce both the action and the state. heightIn keeps each
            // chip at least 36dp tall.
            Text(
                text = option,
                color = if (isSelected) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.berry,
                style = PeldetiaTypography.chipLabel,
                modifier = Modifier
                    .clip(PeldetiaShapes.pill)
                    .background(
                        if (isSelected) PeldetiaTheme.colors.berry
                        else PeldetiaTheme.colors.blush.copy(alpha = 0.6f)
                    )
                    .border(
                        1.dp,
                        if (isSelected) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blushDeep,
                        PeldetiaShapes.pill,
                    )
                    .clickable(role = Role.Button) { onPick(option) }
                    .semantics { this.selected = isSelected }
                    .heightIn(min = 36.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Warm emergency-text message preview — tells the user what Peldetia actually sends when SOS fires,
 * in the soft style a texted emergency card uses.
 */
@Composable
private fun WhatPeldetiaSends(ownName: String?, shownName: String) {
    // A separate 24dp shape for the preview panel, matching EditCard's corners.
    val shape = RoundedCornerShape(24.dp)
    // Prefix for the sample message. For example, " Ana " becomes "Ana here. ", while a null or
    // blank own name gives an empty prefix.
    val myName = ownName?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it here. " }.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PeldetiaTheme.colors.blush.copy(alpha = 0.55f))
            .border(1.dp, PeldetiaTheme.colors.blushDeep, shape)
            .padding(16.dp),
    ) {
        // Header row with the Peldetia avatar and the line naming the recipient; it falls back to
        // "them" when no name is typed.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Brand Peldetia smile mark, not a letter.
            PeldetiaSmileAvatar(size = 44.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text(
                    "Peldetia",
                    color = PeldetiaTheme.colors.berry,
                    style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
                )
                Text(
                    "What I'll send ${shownName.ifEmpty { "them" }}",
                    color = PeldetiaTheme.colors.cocoaInk,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp),
                )
            }
        }
        // The warm texted emergency details, in an incoming-message bubble.
        Text(
            text = "$myName" +
                "This is an emergency, I may be in danger. I am here: (map link) " +
                "Peldetia opened the 911 dialer on my phone. " +
                "Sent by Peldetia.",
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 19.sp),
            modifier = Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 4.dp))
                .background(PeldetiaTheme.colors.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        // Footnote under the bubble in the smaller taupe style.
        Text(
            "…and again when you're safe. Texted from your phone.",
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/** The fixed dial code followed by a short rule, drawn before the local number. */
@Composable
internal fun PhoneCountryPrefix() {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dial code sits in leadingIcon, so it is drawn inside the field but
                        // is never part of number, and the user cannot delete it.
                        Text(
                            PH_DIAL_CODE,
                            color = PeldetiaTheme.colors.cocoaInk,
                            style = PeldetiaTypography.label,
                        )
                        // A 1dp-wide vertical rule separating the dial code from the typed digits.
                        Box(
                            Modifier
                                .padding(start = 8.dp)
                                .width(1.dp)
                                .height(DIAL_CODE_RULE_HEIGHT)
                                .background(PeldetiaTheme.colors.blushDeep),
                        )
                    }
}

/** Height of the rule between the dial code and the number. */
private val DIAL_CODE_RULE_HEIGHT = 20.dp

/**
 * Adds or replaces a contact in the list. A null [index] (or an out-of-range one) appends; a
 * valid [index] replaces that contact in place — the same save doubles as an edit. When no
 * [relationship] is given, it carries over from the replaced contact (null when appending).
 */
fun List<EmergencyContact>.withContact(
    index: Int?,
    name: String,
    number: String,
    relationship: String? = index?.let { getOrNull(it)?.relationship },
): List<EmergencyContact> {
    // Name and relationship are trimmed, and a relationship that is blank after trimming is stored
    // as null. A number that starts with "+" is kept as typed. Any other number gets "+63 " in
    // front, so "9171234567" is stored as "+63 9171234567", the form the load step strips back.
    val toSave = EmergencyContact(
        name = name.trim(),
        relationship = relationship?.trim()?.takeIf { it.isNotEmpty() },
        phoneNumber = number.trim().let { if (it.startsWith("+")) it else "$PH_DIAL_CODE $it" },
    )
    // An index outside indices does not fail. Index 5 on a three-item list falls through to an
    // append, just like null.
    return if (index != null && index in indices) {
        // The copy keeps the receiver list unchanged; only the copy gets the new contact in that
        // slot.
        toMutableList().also { it[index] = toSave }
    } else {
        // Appending returns a new list with the contact at the end, so the new contact takes the
        // next index.
        this + toSave
    }
}

/**
 * The contact list with [index] removed — the remove counterpart of [withContact]'s append/replace.
 * An out-of-range [index] leaves the list unchanged.
 */
fun List<EmergencyContact>.withoutContact(index: Int): List<EmergencyContact> =
    if (index in indices) toMutableList().also { it.removeAt(index) } else this
