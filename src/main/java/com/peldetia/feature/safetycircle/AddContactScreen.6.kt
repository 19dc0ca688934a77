/*
 * Draws a card in which Peldetia offers to search the phone's contacts for family, then lists the
 * people it suggests and offers follow-up actions. The text, the visible rows and the buttons all
 * depend on two inputs. When askedPermission is false the card shows the invitation. When it is
 * true, the card either lists the candidates or asks the user to tick people. The composable keeps
 * no state of its own: each tap goes up through a callback, and the caller redraws the card with
 * new inputs. Row avatars, tints and number formatting come from PersonAvatar, personTint and
 * displayNumber.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaSmileAvatar

// Family suggestion card: Peldetia's message, the suggested contacts and the two action buttons.
@Composable
private fun PeldetiaAsk(
    askedPermission: Boolean,
    candidates: List<PhoneContact>,
    totalContacts: Int,
    onFindFamily: () -> Unit,
    onAddFamily: () -> Unit,
    onManualPick: () -> Unit,
    onHint: () -> Unit,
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
                // also hidden when totalContacts is zero or negative, even if candidates exist.
                // For example, two candidates with totalContacts 5 give "Add all 2", while two
                // candidates with totalContacts 0 give no button.
                candidates.isEmpty() || totalContacts <= 0 -> null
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
                    .clickable(role = Role.Button, onClick = if (askedPermission && candidates.isNotEmpty()) onManualPick else onHint)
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
