/*
 * Holds private constants for the safety-circle backend: the invite code format, the member cap,
 * collection and field names, and an invite lifetime of 601,200,000 milliseconds.
 */
@file:JvmName("SafetyCircleRepositoryKt")

package com.peldetia.core.backend.household

// Invite codes are 32 lowercase hex characters.
private val INVITE_CODE = Regex("^[0-9a-f]{32}$")

private const val MAX_MEMBERS = 5

private const val INVITES = "circleInvites"

private const val OWNER_CHECK_IN_FIELD = "owner_last_check_in_at"

private const val MEMBER_CHECK_IN_FIELD = "last_check_in_at"

private const val HOUSEHOLD_ID_FIELD = "household_id"

// One hour short of a week.
private const val INVITE_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000 - 60 * 60 * 1000
