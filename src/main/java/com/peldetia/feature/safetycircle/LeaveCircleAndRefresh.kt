/*
 * Removes the current user's own membership from a household, then reloads the circle. The removal
 * call comes first, and refresh then gets the same household, user id and Compose state holders,
 * so whatever refresh writes lands in the caller's state.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity

internal suspend fun leaveCircleAndRefresh(
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    ownerId: MutableState<String>,
    isOwner: MutableState<Boolean>,
    hasPlus: MutableState<Boolean>,
    myCheckIn: MutableState<Long?>,
    members: MutableState<List<FamilyMemberEntity>>,
    memberCheckIns: MutableState<Map<String, Long?>>,
    ownMembership: MutableState<FamilyMemberEntity?>,
    ownerCheckIn: MutableState<Long?>,
    now: MutableLongState,
    isLoading: MutableState<Boolean>,
) {
    // This call is not wrapped in runCatching, so if the removal throws, refresh is skipped and
    // the exception reaches the caller.
    repository.removeMember(householdId, currentUserId)
    refresh(repository, householdId, currentUserId, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading)
}
