/*
 * Collects a name, phone number and optional medical note for onboarding and writes them to the
 * emergency profile repository. The form is filled from any stored profile for the user id, edited
 * in remembered Compose state, and saved in a coroutine when Continue is tapped. A medical note is
 * kept only when its consent box is ticked. If Continue is tapped with a note but no consent, the
 * first tap only shows a warning and a second tap saves without the note.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.core.data.profile.MedicalInfo
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import com.peldetia.designsystem.components.PeldetiaRoomHero
import kotlinx.coroutines.launch

/**
 * Onboarding screen for the user's emergency profile: name, phone number and an optional
 * medical note, which is only kept when the user consents to it.
 */
@Composable
fun EmergencyProfileScreen(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    onSaved: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each field is plain remembered state, so edits survive recomposition but start blank until
    // the effect below fills them.
    var name by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var medicalNotes by remember { mutableStateOf("") }
    // Consent is only asked for through the checkbox, which appears only while the note is
    // non-blank.
    var medicalConsent by remember { mutableStateOf(false) }
    // True means the user has already been warned once that the note will not be kept; while it
    // stays true, the next Continue saves without the note. Ticking consent or blanking the note
    // sets it back to false.
    var noteWouldBeDropped by remember { mutableStateOf(false) }
    // Disables the button while a save is running, so repeated taps cannot start overlapping
    // saves.
    var saving by remember { mutableStateOf(false) }
    // Tied to this composition, so a save still in progress is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Rehydrate from the saved profile so a returning user sees what they already entered
    // instead of a blank form. Runs once per userId; a fresh signup (no profile yet) stays blank.
    // The field holds the number without the "+63" prefix, so strip it on the way in.
    LaunchedEffect(userId) {
        // A null result (no stored profile) leaves every field at its blank default.
        profileRepository.getProfile(userId)?.let { profile ->
            name = profile.name.orEmpty()
            // A saved "+63 912 345 6789" becomes "912 345 6789" after the prefix is removed and
            // the leading space trimmed. A number with another code, such as "+1 555 0100", is
            // shown whole, and the "+" keeps it unchanged on the next save.
            phoneNumber = profile.phoneNumber.orEmpty().removePrefix(PH_DIAL_CODE).trimStart()
            // A saved note implies consent, since notes are only saved with it.
            medicalNotes = profile.medicalInfo?.notes.orEmpty()
            // A whitespace-only stored note yields no consent, and the blank note also hides the
            // checkbox.
            medicalConsent = !profile.medicalInfo?.notes.isNullOrBlank()
        }
    }

    // Called only from the Continue button; reads the current field state when tapped.
    fun save() {
        // Soft-block: the user left a medical note but left consent off. Surface a clear gate
        // instead of silently erasing it — require them to consent or consciously continue.
        if (medicalNotes.isNotBlank() && !medicalConsent && !noteWouldBeDropped) {
            // Stops this tap without saving and shows the warning text below the checkbox. Because
            // the flag is now true, the next tap passes this check and saves with notes set to
            // null.
            noteWouldBeDropped = true
            return
        }
        // Set before the coroutine starts, so the button is disabled on the next recomposition.
        saving = true
        scope.launch {
            // Trimmed before the prefix check, so " +44 20" is seen as already having a country
            // code.
            val phone = phoneNumber.trim()
            // The profile is read again because this screen does not edit contacts. Copying the
            // stored list into the new profile keeps it, and a first save gets an empty list.
            val existing = profileRepository.getProfile(userId)
            val contacts = existing?.contacts ?: emptyList()
            // A number without a country code gets the PH dial code.
            val fullPhone = phone.ifBlank { null }?.let { if (!it.startsWith("+")) "$PH_DIAL_CODE $it" else it }
            // The note is only kept with consent.
            val notes = medicalNotes.trim().takeIf { medicalConsent }
            // Blank values are stored as null. A name of "  " becomes null, and a consented note
            // of "   " trims to "", which gives no MedicalInfo. A phone of "912 345 6789" is saved
            // as "+63 912 345 6789".
            profileRepository.saveProfile(
                userId,
                EmergencyProfile(
                    name = name.trim().ifBlank { null },
                    phoneNumber = fullPhone,
                    medicalInfo = notes?.ifBlank { null }?.let { MedicalInfo(notes = it) },
                    contacts = contacts,
                ),
            )
            // Cleared only after saveProfile returns, just before handing control back through
            // onSaved.
            saving = false
            onSaved()
        }
    }

    // The page scaffold wires onBack to back navigation; the rest of this block is its scrolling
    // content.
    OnboardingPage(onBack, modifier, false) {
        // The shared illustration, carrying the step header and intro. Decorative (the text
        // around it carries the meaning).
        PeldetiaRoomHero(
            modifier = Modifier.padding(top = PeldetiaSpacing.xs),
            height = 196.dp,
        ) {
            // The step index and the label index are both 1 and must move together if this step is
            // reordered.
            OnboardingStepHeader(stepIndex = 1, eyebrow = ONBOARDING_STEP_LABELS[1])
            Spacer(Modifier.height(PeldetiaSpacing.xs))
            OnboardingIntro(
                title = "So Peldetia knows you",
                body = "Just enough to comfort you — and so someone can find you.",
            )
        }
        // Separates the illustration from the boxed form card.
        Spacer(Modifier.height(PeldetiaSpacing.md))

        // One boxed card: the identity fields (name, phone) and the optional medical note
        // read as one beat — "you, and where to reach you". The device reassurance and the
        // disclosure checkbox sit outside as their own bands, so the decisions stand apart.
        val fieldShape = RoundedCornerShape(24.dp)
        // Elevation is applied before clip so the shadow is drawn outside the rounded clip. The
        // border is drawn after the background so it stays visible.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .peldetiaElevation(5.dp, fieldShape)
                    .clip(fieldShape)
                    .background(PeldetiaTheme.colors.shell)
                    .border(1.dp, PeldetiaTheme.colors.shellEdge, fieldShape)
                    .padding(14.dp),
        ) {
            // Each field has a visible label above it as well as its own content description.
            FieldLabel("Your name")
            OnboardingField(
                value = name,
                onValueChange = { name = it },
                placeholder = "What should we call you?",
                leadingIcon = PeldetiaIcons.personField,
                accessibilityLabel = "Your name",
            )
            // The same medium gap separates each label-and-field pair inside the card.
            Spacer(Modifier.height(PeldetiaSpacing.md))
            FieldLabel("Phone number")
            OnboardingField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                placeholder = "912 345 6789",
                leadingIcon = PeldetiaIcons.phoneField,
                accessibilityLabel = "Phone number",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                trailingContent = {
                    // The dial code the number is saved with, set off by a short rule.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 1dp vertical divider drawn between the typed number and the dial code.
                        Box(
                            modifier =
                                Modifier
                                    .width(1.dp)
                                    .height(DIAL_CODE_RULE_HEIGHT)
                                    .background(PeldetiaTheme.colors.shellEdge),
                        )
                        // Only displayed here; the code is added to the number in save(), not
                        // typed into the field.
                        Text(
                            text = PH_DIAL_CODE,
                            modifier = Modifier.padding(start = 8.dp, end = 12.dp),
                            color =
                                if (phoneNumber.isBlank()) {
                                    // Dimmed while the field is empty so it reads as part of the
                                    // placeholder. It turns full strength once a number is typed.
                                    PeldetiaTheme.colors.cocoa.copy(alpha = 0.5f)
                                } else {
                                    PeldetiaTheme.colors.cocoa
                                },
                            style = PeldetiaTypography.chatStatus,
                        )
                    }
                },
            )
            Spacer(Modifier.height(PeldetiaSpacing.md))
            // The label marks the field optional; leaving it blank skips both the checkbox and the
            // warning.
            FieldLabel("Important medical information (optional)")
            // Multi-line with a minimum height, since notes can list several conditions or
            // medications.
            OnboardingField(
                value = medicalNotes,
                onValueChange = {
                    medicalNotes = it
                    // Clearing the note clears any prior soft-block.
                    if (it.isBlank()) noteWouldBeDropped = false
                },
                placeholder = "Allergies, conditions, medications…",
                leadingIcon = null,
                accessibilityLabel = "Important medical information",
                singleLine = false,
                minHeight = MEDICAL_FIELD_HEIGHT,
            )
        }

        // The device reassurance — a quiet caveat, not a call to action.
        Row(
            modifier =
                Modifier
                    .padding(top = PeldetiaSpacing.md)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(PeldetiaTheme.colors.blush.copy(alpha = 0.6f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A shell-coloured tile behind the shield icon, so the icon stands out from the blush
            // band.
            Box(
                modifier =
                    Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(PeldetiaTheme.colors.shell),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the text beside the icon already says what it
                // means.
                Icon(
                    imageVector = PeldetiaIcons.safetyShield,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = PeldetiaTheme.colors.berry,
                )
            }
            // The smaller size overrides the chatStatus style only for this caveat text.
            Text(
                text =
                    "Kept only on this phone, for you to show the people helping you. " +
                        "Peldetia does not send it to anyone.",
                modifier = Modifier.padding(start = 12.dp),
                color = PeldetiaTheme.colors.cocoa,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
            )
        }

        // Disclosure consent: offered whenever a note is being written; required to keep it.
        Spacer(Modifier.height(PeldetiaSpacing.sm))
        // Hiding the checkbox for a blank note does not reset medicalConsent, so a re-typed note
        // keeps its earlier tick.
        if (medicalNotes.isNotBlank()) {
            // Ticking sets the warning flag back to false. Unticking leaves it false, so the next
            // Continue shows the warning again.
            ConsentCheckbox(
                checked = medicalConsent,
                onCheckedChange = {
                    medicalConsent = it
                    if (it) noteWouldBeDropped = false
                },
                text = "I agree Peldetia may keep this medical note on this phone.",
                modifier = Modifier.padding(top = PeldetiaSpacing.sm),
            )
            // Shown only after a blocked tap, and removed when the note is cleared or consent is
            // ticked.
            if (noteWouldBeDropped) {
                // Soft-block: the note would be silently erased on an unticked save, so
                // we stop and explain instead. Clearing the note or ticking consent clears it.
                Text(
                    text = MEDICAL_NOTE_NOT_KEPT,
                    modifier = Modifier.padding(start = PeldetiaSpacing.xs, top = PeldetiaSpacing.sm),
                    color = PeldetiaTheme.colors.colorStatusFailed,
                    style = PeldetiaTypography.chatStatus,
                )
            }
        }

        // Separates the consent area from the actions at the bottom of the page.
        Spacer(Modifier.height(PeldetiaSpacing.lg))
        // Arrow as the button's trailing icon.
        PeldetiaPrimaryButton(
            text = if (saving) "Saving…" else "Continue",
            onClick = ::save,
            enabled = !saving,
            icon = PeldetiaIcons.arrowForward,
        )
        // Skips the form: onSaved is called without writing anything, so any stored profile stays
        // unchanged.
        OnboardingTextLink(text = "I'll add this later", onClick = onSaved)
        Spacer(Modifier.height(PeldetiaSpacing.md))
    }
}

/**
 * Inline note shown when Continue was tapped with a medical note present but the on-device
 * keep-consent box unticked. Better to gate explicitly than to silently drop what the user
 * intended to keep.
 */
internal const val MEDICAL_NOTE_NOT_KEPT =
    "Your medical note is only kept if you tick this box. Tick it to keep it, " +
        "or tap Continue again to go on without it."

/** PH country dial code; the phone field holds the number without it. */
private const val PH_DIAL_CODE = "+63"

/** Medical note field height. */
private val MEDICAL_FIELD_HEIGHT = 72.dp

/** Height of the rule beside the dial code in the phone field. */
private val DIAL_CODE_RULE_HEIGHT = 20.dp
