/*
 * Keeps one emergency state snapshot row. Both reads look only at id 0, so a snapshot saved under
 * any other id is never read back.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EmergencyStateSnapshotDao {
    @Query("SELECT * FROM emergency_state_snapshot WHERE id = 0")
    fun observeSnapshot(): Flow<EmergencyStateSnapshotEntity?>

    @Query("SELECT * FROM emergency_state_snapshot WHERE id = 0")
    suspend fun getSnapshot(): EmergencyStateSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(snapshot: EmergencyStateSnapshotEntity)

    /**
     * Removes every row in the table, after which observeSnapshot emits null.
     */
    @Query("DELETE FROM emergency_state_snapshot")
    suspend fun clear()
}
