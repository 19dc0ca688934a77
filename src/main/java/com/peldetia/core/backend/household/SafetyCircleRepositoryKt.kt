/*
 * Holds the constants the safety-circle backend shares across its files: the invite code format,
 * the member cap, collection and field names, and an invite lifetime of 601,200,000 milliseconds.
 */
@file:JvmName("SafetyCircleRepositoryKt")

package com.peldetia.core.backend.household

// Invite codes are 32 lowercase hex characters.
internal val INVITE_CODE = Regex("^[0-9a-f]{32}$")

internal const val MAX_MEMBERS = 5

internal const val INVITES = "circleInvites"

internal const val OWNER_CHECK_IN_FIELD = "owner_last_check_in_at"

internal const val MEMBER_CHECK_IN_FIELD = "last_check_in_at"

internal const val HOUSEHOLD_ID_FIELD = "household_id"

// One hour short of a week.
internal const val INVITE_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000 - 60 * 60 * 1000
