/*
 * Stores households by id, with a one-time nullable read and a flow to observe one.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.HouseholdEntity
import kotlinx.coroutines.flow.Flow

interface HouseholdRepository {
    suspend fun save(household: HouseholdEntity)
    suspend fun getById(id: String): HouseholdEntity?
    fun observeById(id: String): Flow<HouseholdEntity?>
}
