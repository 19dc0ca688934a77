/*
 * Sets a produceState holder once to a pair of the user's Safety Circle plan and a
 * joined-household flag. The two lookups fail independently, so an error in one never changes the
 * other's result.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.feature.safetycircle.CirclePlan

/**
 * Loads the Safety Circle plan for the user and whether they are a joined member of a household.
 * Collapses to [CirclePlan.Inactive] when the user owns no household, and to
 * [CirclePlan.Unknown] when the lookup fails.
 */
internal suspend fun ProduceStateScope<Pair<CirclePlan, Boolean>>.circleState(
    circleRepo: SafetyCircleRepository?,
    uid: String?,
) {
    // With no repository or no user, the pair is (Unknown, false), the same result as when both
    // lookups fail.
    value = if (circleRepo == null || uid == null) {
        CirclePlan.Unknown to false
    } else {
        val plan = runCatching {
            val ownedHouseholdId = circleRepo.getOwnedHouseholdId(uid)
            when {
                ownedHouseholdId == null -> CirclePlan.Inactive
                // hasPeldetiaPlus is checked only for an owned household, and a false result gives
                // Inactive.
                circleRepo.hasPeldetiaPlus(ownedHouseholdId) -> CirclePlan.Active
                else -> CirclePlan.Inactive
            }
        }.getOrDefault(CirclePlan.Unknown)
        // Whether the user is also a joined member of a household.
        val watches = runCatching {
            circleRepo.getJoinedHouseholdId(uid) != null
        }.getOrDefault(false)
        plan to watches
    }
}
