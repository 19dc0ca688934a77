/*
 * Wraps a full refresh of the safety circle screen state so that callers get only a success flag.
 * The caller creates every piece of screen state as a Compose state holder and passes it in here,
 * and this function hands each one unchanged to refresh.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity

/**
 * Refreshes the safety circle's display state from the repository and reports whether that succeeded;
 * any failure is caught and reported as `false`.
 */
@Suppress("LongParameterList")
internal suspend fun loadSafetyCircle(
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
): Boolean =
    runCatching {
            // runCatching only turns a thrown exception into false and resets nothing. Any holders
            // that refresh had already written before it failed, including isLoading, keep those
            // values.
            refresh(
                repository,
                householdId,
                currentUserId,
                ownerId,
                isOwner,
                hasPlus,
                myCheckIn,
                members,
                memberCheckIns,
                ownMembership,
                ownerCheckIn,
                now,
                isLoading,
            )
        }
        .isSuccess
