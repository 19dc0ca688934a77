package com.peldetia.core.backend.household

/**
 * An invite to join a household.
 */
data class CircleInvite(
    val code: String,
    val householdId: String,
    val ownerId: String,
    /** Owner display name, if known. */
    val ownerName: String?,
    val used: Boolean,
    val expired: Boolean,
)
