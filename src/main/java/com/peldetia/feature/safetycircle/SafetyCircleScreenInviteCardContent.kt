/*
 * Renders the body of the safety circle card from Compose state owned by the caller: a hint when
 * the circle is empty, one row per member with an optional status line, then a single add-someone
 * button. Members, the Plus flag, check-in times and the clock are only read here. The only direct
 * write is to removingState, from a row's remove action. The invite and status states are passed
 * on to invite(). The button either starts an invite for Plus users or opens the Peldetia+ upsell,
 * and it is disabled when the circle is full or an invite is in flight.
 */
package com.peldetia.feature.safetycircle

import android.content.Context

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

import kotlinx.coroutines.CoroutineScope

// Content of the circle card: the member rows followed by the add-someone button.
@Composable
internal fun ColumnScope.SafetyCircleScreenInviteCardContent(
    scope: CoroutineScope,
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    currentUserName: String,
    context: Context,
    onOpenPeldetiaPlus: () -> Unit,
    membersState: MutableState<List<FamilyMemberEntity>>,
    hasPlusState: MutableState<Boolean>,
    memberCheckInsState: MutableState<Map<String, Long?>>,
    nowState: MutableLongState,
    removingState: MutableState<FamilyMemberEntity?>,
    invitingState: MutableState<Boolean>,
    inviteStatusState: MutableState<String?>,
) {
    // The hint shows only for an empty list, but the add button below still renders, so an empty
    // circle shows the hint and the button.
    if (membersState.value.isEmpty()) {
        Text(
            text = "Nobody yet. Invite the people you'd want to know you're OK.",
            modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }
    membersState.value.forEachIndexed { index, member ->
        if (index > 0) {
            // A divider goes between rows only, so none comes before the first row.
            RefDivider()
        }
        // Membership status is checked first. Any member whose status is not "ACTIVE" (for example
        // "PENDING") shows "Hasn't joined yet" whether or not the user has Plus.
        val status: String? = if (member.status != "ACTIVE") {
            "Hasn't joined yet"
        } else if (hasPlusState.value) {
            // A member with no entry in the map and one stored as null both pass null here.
            // Reading nowState makes this text recompose whenever the caller advances the clock.
            describeCheckIn(memberCheckInsState.value[member.userId], nowState.longValue)
        } else {
            // Active members seen without Plus get no status line at all.
            null
        }
        MemberRow(
            member = member,
            index = index,
            freshness = status,
            onRemove = { removingState.value = member },
        )
    }
    // The circle holds at most five members.
    val circleFull = membersState.value.size >= 5
    // The clip comes before the border and clickable, so the press ripple stays inside the rounded
    // shape. Disabling the click while invitingState is true stops a second tap from starting a
    // parallel invite.
    Row(
        modifier = Modifier
            .padding(14.dp)
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.5.dp, PeldetiaTheme.colors.blushDeep, RoundedCornerShape(16.dp))
            .clickable(
                enabled = !circleFull && !invitingState.value,
                role = Role.Button,
            ) {
                if (hasPlusState.value) {
                    // The same invitingState and inviteStatusState that drive this button's
                    // spinner and label are handed to invite().
                    invite(scope, invitingState, inviteStatusState, repository, householdId, currentUserId, currentUserName, context)
                } else {
                    onOpenPeldetiaPlus.invoke()
                }
            }
            .testTag("safetyCircleSendInvite"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While an invite is in flight, the spinner takes the icon's place so the row keeps its
        // layout.
        if (invitingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = PeldetiaTheme.colors.berry,
                strokeWidth = 2.dp,
            )
        } else {
            // The icon has no content description because the label text beside it names the
            // action.
            Icon(
                imageVector = PeldetiaIcons.AddContact,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PeldetiaTheme.colors.berry,
            )
        }
        // Branch order decides which label wins. Five members while an invite runs shows "Your
        // circle is full", and a full circle without Plus shows "full" rather than the upsell.
        val text = when {
            circleFull -> "Your circle is full"
            invitingState.value -> "Making a link…"
            !hasPlusState.value -> "Add someone with Peldetia+"
            else -> "Add someone else"
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 8.dp),
            color = PeldetiaTheme.colors.berry,
            style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
