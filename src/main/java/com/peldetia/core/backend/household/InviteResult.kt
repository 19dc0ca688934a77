package com.peldetia.core.backend.household

/** Outcome of inviting a member by email. */
sealed interface InviteResult {
    /** The person was found and invited. */
    data class Invited(val memberUserId: String) : InviteResult

    /** The invite could not be made. */
    data class Failed(val message: String) : InviteResult
}
