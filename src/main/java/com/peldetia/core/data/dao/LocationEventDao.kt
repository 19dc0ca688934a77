/*
 * Stores location fixes tied to an emergency event and streams them oldest first by captured_at,
 * so a trail reads in capture order. Inserting replaces any row that has the same id.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.peldetia.core.data.entity.LocationEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationEventDao {
    @Query("SELECT * FROM location_events WHERE emergency_event_id = :emergencyEventId ORDER BY captured_at ASC")
    fun observeByEmergencyEvent(emergencyEventId: String): Flow<List<LocationEventEntity>>

    @Query("SELECT * FROM location_events WHERE id = :id")
    suspend fun getById(id: String): LocationEventEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(locationEvent: LocationEventEntity)
}
