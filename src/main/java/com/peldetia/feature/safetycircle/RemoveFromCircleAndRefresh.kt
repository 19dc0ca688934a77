/*
 * Removes a chosen member from the household, then reloads the circle for the viewer. Unlike
 * leaveCircleAndRefresh, the removed id comes from member.userId, while currentUserId is passed
 * only to refresh, so the two ids may differ.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity

internal suspend fun removeFromCircleAndRefresh(
    repository: SafetyCircleRepository,
    householdId: String,
    member: FamilyMemberEntity,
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
    // A failed removal is ignored; the circle is refreshed either way.
    runCatching { repository.removeMember(householdId, member.userId) }
    // This runs whether the removal succeeded or failed, but an exception thrown by refresh itself
    // still reaches the caller.
    refresh(repository, householdId, currentUserId, ownerId, isOwner, hasPlus, myCheckIn, members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading)
}
