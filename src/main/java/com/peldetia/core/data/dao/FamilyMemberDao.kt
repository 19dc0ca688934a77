/*
 * Room access to household membership rows. It can stream all members of a household, look up one
 * user's membership, or upsert and delete a member.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import com.peldetia.core.data.entity.FamilyMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FamilyMemberDao {
    @Query("SELECT * FROM family_members WHERE household_id = :householdId")
    fun observeByHousehold(householdId: String): Flow<List<FamilyMemberEntity>>

    /**
     * Returns null when the user is not a member of that household.
     */
    @Query("SELECT * FROM family_members WHERE household_id = :householdId AND user_id = :userId")
    suspend fun getByHouseholdAndUser(
        householdId: String,
        userId: String,
    ): FamilyMemberEntity?

    @Upsert
    suspend fun upsert(member: FamilyMemberEntity)

    @Delete
    suspend fun delete(member: FamilyMemberEntity)
}
