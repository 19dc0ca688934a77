/*
 * Builds the summary card for the trusted-people circle: a ring of slots, a count line and a
 * caption. The ring always holds six slots, with the Peldetia slot first, then at most five contacts,
 * then empty circles for the room that is left. Tapping a person passes that contact's list index
 * to onEditContact. Empty slots get onAddSomeone unless full is true.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPeopleRing
import com.peldetia.designsystem.components.PeldetiaRingSlot

// Ring of Peldetia plus up to five people, with a count line and a caption below.
@Composable
internal fun FamilyFriendsSummary(list: List<EmergencyContact>, onEditContact: (Int) -> Unit, full: Boolean, onAddSomeone: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PeldetiaPeopleRing(slots = buildList {
            add(PeldetiaRingSlot.Peldetia)
            // take(5) keeps the first five contacts in order, so i is also that contact's index in
            // list, which is what onEditContact expects.
            list.take(MAX_FAMILY_CONTACTS).forEachIndexed { i, c -> add(PeldetiaRingSlot.Person(c.name) { onEditContact(i) }) }
            // Coercing the size keeps the count at zero or more: 2 contacts give 5 - 2 = 3 empty
            // slots, and 7 contacts give 5 - 5 = 0.
            repeat(MAX_FAMILY_CONTACTS - list.size.coerceAtMost(MAX_FAMILY_CONTACTS)) { add(PeldetiaRingSlot.Empty(if (full) null else onAddSomeone)) } // empty circles = room left
        })
        // An empty list shows the invitation line instead of "0 of 5 people added".
        Text(if (list.isEmpty()) "Up to 5 people you trust" else "${list.size} of 5 people added", color = PeldetiaTheme.colors.cocoaInk, style = PeldetiaTypography.label.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(top = 14.dp))
        Text(peldetiaLine(list), color = PeldetiaTheme.colors.taupe, textAlign = TextAlign.Center, style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 19.sp), modifier = Modifier.padding(top = 6.dp))
    }
}
