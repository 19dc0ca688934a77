/*
 * Room access to the notifications sent for an emergency event, streamed newest first by sent_at.
 * It also offers a lookup by id and an upsert keyed on the primary key.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.peldetia.core.data.entity.NotificationEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationEventDao {
    @Query("SELECT * FROM notification_events WHERE emergency_event_id = :emergencyEventId ORDER BY sent_at DESC")
    fun observeByEmergencyEvent(emergencyEventId: String): Flow<List<NotificationEventEntity>>

    @Query("SELECT * FROM notification_events WHERE id = :id")
    suspend fun getById(id: String): NotificationEventEntity?

    @Upsert
    suspend fun upsert(notificationEvent: NotificationEventEntity)
}
