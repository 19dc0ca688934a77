/*
 * Renders the contact-editing form: a header with avatar, display name and relationship, then a
 * name field, relationship chips and a mobile number field. The caller owns every editable value
 * through MutableState holders, and each input writes straight back into them, so the caller sees
 * edits and the header recomposes. Choosing a chip can also fill in the name, so relationship and
 * name changes are linked.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPersonAvatar

/**
 * The header shows shownName, not name.value, so typing in the name field does not change the
 * header text unless the caller passes a new shownName.
 */
@Composable
internal fun ContactEditScreenContent(
    shownName: String,
    tint: Color,
    relationship: MutableState<String?>,
    name: MutableState<String>,
    number: MutableState<String>,
) {
    // Avatar + name + relationship.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        PeldetiaPersonAvatar(name = shownName, color = tint, size = 64.dp)
        Column(
            Modifier.weight(1f).padding(start = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty shownName shows the fallback text in taupe; any other value shows in
            // cocoaInk.
            Text(
                text = shownName.ifEmpty { "Someone close" },
                style = PeldetiaTypography.label.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                color = if (shownName.isEmpty()) PeldetiaTheme.colors.taupe else PeldetiaTheme.colors.cocoaInk,
            )
            // A blank relationship such as "  " counts as unpicked too.
            Text(
                // Default to "Family & Friends" while no relationship is picked.
                text = relationship.value?.takeIf { it.isNotBlank() } ?: "Family & Friends",
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                color = tint,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
    Spacer(Modifier.height(PeldetiaSpacing.md))

    // ── Name ────────────────────────────────────────────────────────────
    FieldLabel("Name")
    OnboardingField(
        value = name.value,
        onValueChange = { name.value = it },
        placeholder = "Nanay, Ate Joy, Kuya Ben…",
        leadingIcon = PeldetiaIcons.personField,
        accessibilityLabel = "Contact name",
    )
    // Tapping the chip that is already selected sets the relationship back to null; tapping any
    // other chip selects it. The name is copied only when it is blank and the tap left a
    // selection: with name "" a tap on "Ate" sets both to "Ate", and a second tap clears the
    // relationship but keeps the name.
    Spacer(Modifier.height(PeldetiaSpacing.sm))
    // Quick relationship chips — also pre-fill the name when it's empty.
    RelationshipChips(
        selected = relationship.value,
        onPick = {
            relationship.value = if (relationship.value == it) null else it
            if (name.value.isBlank() && relationship.value != null) name.value = it
        },
    )
    Spacer(Modifier.height(PeldetiaSpacing.md))

    // ── Mobile number ───────────────────────────────────────────────────
    FieldLabel("Mobile number")
    // The Phone keyboard type only changes which keyboard appears; this callback stores whatever
    // text the field reports, with no checks here.
    OnboardingField(
        value = number.value,
        onValueChange = { number.value = it },
        placeholder = "912 345 6789",
        leadingIcon = PeldetiaIcons.phoneField,
        accessibilityLabel = "Contact mobile number",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        leadingContent = { PhoneCountryPrefix() },
    )
}
