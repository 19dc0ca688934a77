/*
 * Joins a household by accepting the pending invite for the current user, then reloads every piece
 * of screen state through refresh(). Refresh writes into the same state holders the caller already
 * owns.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity

internal suspend fun acceptInviteAndRefresh(
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    ownerIdState: MutableState<String>,
    isOwnerState: MutableState<Boolean>,
    hasPlusState: MutableState<Boolean>,
    myCheckInState: MutableState<Long?>,
    membersState: MutableState<List<FamilyMemberEntity>>,
    memberCheckInsState: MutableState<Map<String, Long?>>,
    ownMembershipState: MutableState<FamilyMemberEntity?>,
    ownerCheckInState: MutableState<Long?>,
    nowState: MutableLongState,
    isLoadingState: MutableState<Boolean>,
) {
    // This call is awaited before the refresh, so the reload sees the new membership. If it
    // throws, refresh never runs and the exception reaches the caller.
    repository.acceptInvite(householdId, currentUserId)
    // Every state holder is forwarded unchanged and in the same order that refresh() declares
    // them.
    refresh(
        repository,
        householdId,
        currentUserId,
        ownerIdState,
        isOwnerState,
        hasPlusState,
        myCheckInState,
        membersState,
        memberCheckInsState,
        ownMembershipState,
        ownerCheckInState,
        nowState,
        isLoadingState,
    )
}
