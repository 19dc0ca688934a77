/*
 * Room reads and writes for emergency events, either a single event by id or every event a user
 * activated, newest trigger first. Upsert inserts a new event or replaces the one with the same
 * primary key, and the Flows re-emit afterwards.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.peldetia.core.data.entity.EmergencyEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EmergencyEventDao {
    @Query("SELECT * FROM emergency_events WHERE id = :id")
    fun observeById(id: String): Flow<EmergencyEventEntity?>

    @Query("SELECT * FROM emergency_events WHERE id = :id")
    suspend fun getById(id: String): EmergencyEventEntity?

    @Query("SELECT * FROM emergency_events WHERE activated_by_user_id = :userId ORDER BY triggered_at DESC")
    fun observeByUser(userId: String): Flow<List<EmergencyEventEntity>>

    @Upsert
    suspend fun upsert(event: EmergencyEventEntity)
}
