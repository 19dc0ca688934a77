/*
 * Room access to households by id. observeById emits null while no row exists and re-emits after
 * an upsert or delete, and delete matches the given entity by its primary key.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import com.peldetia.core.data.entity.HouseholdEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HouseholdDao {
    @Query("SELECT * FROM households WHERE id = :id")
    fun observeById(id: String): Flow<HouseholdEntity?>

    @Query("SELECT * FROM households WHERE id = :id")
    suspend fun getById(id: String): HouseholdEntity?

    @Upsert
    suspend fun upsert(household: HouseholdEntity)

    @Delete
    suspend fun delete(household: HouseholdEntity)
}
