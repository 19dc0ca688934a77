/*
 * Holds one user's membership in a household: how the owner knows them, the name they joined
 * with, and whether they have joined ("ACTIVE") or are still invited ("PENDING").
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "family_members", primaryKeys = ["household_id", "user_id"])
data class FamilyMemberEntity(
    @ColumnInfo(name = "household_id") val householdId: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val relationship: String? = null,
    @ColumnInfo(name = "display_name") val displayName: String? = null,
    val status: String,
)
