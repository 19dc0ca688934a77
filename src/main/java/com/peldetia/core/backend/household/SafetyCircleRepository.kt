/*
 * Defines the storage contract for a safety-circle household. An owner looks up, creates or reuses
 * a household, then adds members by user id, email or invite code, and can later remove them. An
 * invite code is minted into a shareable link, and getInvite and joinWithInvite later resolve that
 * same code. Members record check-ins, which can be read one at a time or collected into a map for
 * all members. Joining and email invites report their outcomes through JoinResult and
 * InviteResult, while single-record lookups return null when nothing is found.
 *
 * Holds the constants the safety-circle backend shares across its files: the invite code format,
 * the member cap, collection and field names, and an invite lifetime of 601,200,000 milliseconds.
 */
package com.peldetia.core.backend.household

import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.core.data.entity.HouseholdEntity

/**
 * Reads and writes the user's safety circle household and its members.
 */
interface SafetyCircleRepository {

    /** Members of the household. */
    suspend fun getMembers(householdId: String): List<FamilyMemberEntity>

    /** The household, or null if it does not exist. */
    suspend fun getHousehold(householdId: String): HouseholdEntity?

    /** A single member, by user id, or null when not in the household. */
    suspend fun getMember(householdId: String, memberUserId: String): FamilyMemberEntity?

    /** The household id the given user owns, or null if none exists yet. */
    suspend fun getOwnedHouseholdId(ownerId: String): String?

    /** Returns the household the user owns, creating one if none exists. */
    suspend fun getOrCreateOwnedHousehold(ownerId: String): String

    /** Creates a new household owned by [ownerId]. */
    suspend fun createHousehold(ownerId: String): String

    /** Invites a member by user id. */
    suspend fun inviteMember(householdId: String, memberUserId: String, relationship: String)

    /**
     * Mints a shareable join link for the household.
     */
    suspend fun createInviteLink(householdId: String, ownerId: String, ownerName: String): String

    /**
     * Looks up an invite by [code], or null when it is not found.
     */
    suspend fun getInvite(code: String): CircleInvite?

    /**
     * Joins the household of the invite [code].
     */
    suspend fun joinWithInvite(code: String, userId: String, displayName: String): JoinResult

    /**
     * The household [userId] has joined as a member, or null if none.
     */
    suspend fun getJoinedHouseholdId(userId: String): String?

    /**
     * Whether the household owner has an active Peldetia+ subscription.
     */
    suspend fun hasPeldetiaPlus(householdId: String): Boolean

    /** Removes a member from the household. */
    suspend fun removeMember(householdId: String, memberUserId: String)

    /** Invites an existing Peldetia account by [email]. */
    suspend fun inviteMemberByEmail(
        householdId: String,
        email: String,
        relationship: String,
    ): InviteResult

    /**
     * Records a check-in for [userId] in [householdId].
     */
    suspend fun checkIn(householdId: String, userId: String)

    /**
     * Returns the timestamp of [userId]'s last check-in in [householdId],
     * or null if they have never checked in.
     */
    suspend fun getCheckIn(householdId: String, userId: String): Long?

    /**
     * Returns a map of memberUserId → last check-in time for all members with a
     * recorded check-in. Members absent from the map have never checked in.
     */
    suspend fun getMemberCheckIns(householdId: String): Map<String, Long>

    /**
     * Accepts a pending invite in [householdId] for [memberUserId].
     */
    suspend fun acceptInvite(householdId: String, memberUserId: String)

    /**
     * inviteLinkFor only concatenates the base and the code. For code "abc123" the link is the
     * base followed directly by abc123, so no household, owner or expiry data is embedded and the
     * receiver must call getInvite to learn them. The code is not checked or escaped here.
     */
    companion object {
        /** Base of the shareable join link. */
        const val INVITE_LINK_BASE = "https://circle.example/join/"

        /** The shareable link for [code]. It carries the code only. */
        fun inviteLinkFor(code: String): String = INVITE_LINK_BASE + code
    }
}

// Invite codes are 32 lowercase hex characters.
internal val INVITE_CODE = Regex("^[0-9a-f]{32}$")

internal const val MAX_MEMBERS = 5

internal const val INVITES = "circleInvites"

internal const val OWNER_CHECK_IN_FIELD = "owner_last_check_in_at"

internal const val MEMBER_CHECK_IN_FIELD = "last_check_in_at"

internal const val HOUSEHOLD_ID_FIELD = "household_id"

// One hour short of a week.
internal const val INVITE_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000 - 60 * 60 * 1000
