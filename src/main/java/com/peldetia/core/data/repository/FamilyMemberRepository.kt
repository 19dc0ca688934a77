/*
 * Stores family members, looked up by household id and user id together, or observed as a list per
 * household.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.FamilyMemberEntity
import kotlinx.coroutines.flow.Flow

interface FamilyMemberRepository {
    suspend fun save(member: FamilyMemberEntity)
    suspend fun getByHouseholdAndUser(householdId: String, userId: String): FamilyMemberEntity?
    fun observeByHousehold(householdId: String): Flow<List<FamilyMemberEntity>>
}
