/*
 * Either the joined household id or a failure message, from joining with an invite code.
 */
package com.peldetia.core.backend.household

/** Outcome of joining with an invite. */
sealed interface JoinResult {
    data class Joined(val householdId: String) : JoinResult

    data class Failed(val message: String) : JoinResult
}
