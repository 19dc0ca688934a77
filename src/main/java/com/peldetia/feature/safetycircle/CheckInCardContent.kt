package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.CheckInCardContent(
    canCheckIn: Boolean,
    scope: CoroutineScope,
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    onOpenPeldetiaPlus: () -> Unit,
    hasPlus: androidx.compose.runtime.MutableState<Boolean>,
    isOwner: androidx.compose.runtime.MutableState<Boolean>,
    myCheckIn: androidx.compose.runtime.MutableState<Long?>,
    now: androidx.compose.runtime.MutableLongState,
    checkingIn: androidx.compose.runtime.MutableState<Boolean>,
    checkInError: androidx.compose.runtime.MutableState<String?>,
    ownerId: androidx.compose.runtime.MutableState<String>,
    members: androidx.compose.runtime.MutableState<List<FamilyMemberEntity>>,
    memberCheckIns: androidx.compose.runtime.MutableState<Map<String, Long?>>,
    ownMembership: androidx.compose.runtime.MutableState<FamilyMemberEntity?>,
    ownerCheckIn: androidx.compose.runtime.MutableState<Long?>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
) {
    RefRow(
        icon = PeldetiaIcons.safetyShield,
        title = "Keep your family close",
        meta =
            when {
                // The when takes the first matching case, so plan and ownership outrank invite
                // status and the last check-in.
                !hasPlus.value && isOwner.value ->
                    "Check-ins are part of Peldetia+."
                !hasPlus.value ->
                    "Check-ins are part of Peldetia+. Ask the person who runs your circle to turn it on."
                // Checked only once Peldetia+ is active; the same flag also disables the button
                // below.
                !canCheckIn ->
                    "Accept your invite first, then you can check in."
                // A describeCheckIn result such as "Checked in today" becomes "You checked in
                // today." Only its first character is lowercased, using Locale.ROOT so the result
                // does not depend on the device language.
                myCheckIn.value == null ->
                    "Tell everyone you're OK with one tap. You haven't checked in yet."
                else ->
                    "Tell everyone you're OK with one tap. You ${
                        describeCheckIn(myCheckIn.value, now.longValue).replaceFirstChar { it.lowercase(Locale.ROOT) }
                    }."
            },
        onClick = null,
    )
    // Without Peldetia+ no check-in button is drawn at all, rather than a disabled one.
    if (hasPlus.value) {
        PillButton(
            label = if (checkingIn.value) "Checking in…" else "I'm OK",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .testTag("safetyCircleCheckIn"),
            enabled = canCheckIn && !checkingIn.value,
            loading = checkingIn.value,
            onClick = {
                checkingIn.value = true
                checkInError.value = null
                scope.launch {
                    // runCatching turns an exception from checkIn into a failed Result, so the
                    // lines below still run and reset the flag.
                    val r = runCatching { repository.checkIn(householdId, currentUserId) }
                    if (r.isSuccess) {
                        // This runs only after a successful check-in, in the same coroutine, so
                        // checkingIn stays true and the button stays disabled until refresh
                        // returns.
                        refresh(repository, householdId, currentUserId, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading)
                    }
                    r.onFailure { checkInError.value = "That check-in didn't go through. Try again in a moment." }
                    // This is cleared last, after refresh or after the error is set, which
                    // re-enables the button.
                    checkingIn.value = false
                }
            },
        )
    }
    // Only owners get the upgrade button; other members instead see the subtitle asking them to
    // contact the circle's owner.
    if (!hasPlus.value && isOwner.value) {
        PillButton(
            label = "See Peldetia+",
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            secondary = true,
            onClick = onOpenPeldetiaPlus,
        )
    }
    // The error stays visible until the next tap clears it at the start of onClick.
    checkInError.value?.let {
        Text(
            it,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            style = PeldetiaTypography.chatStatus,
            color = PeldetiaTheme.colors.colorStatusFailed,
        )
    }
}
