/*
 * Saves notification events and reads them by id, or observes all those tied to one emergency
 * event as a list.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.NotificationEventEntity
import kotlinx.coroutines.flow.Flow

interface NotificationEventRepository {
    suspend fun save(notificationEvent: NotificationEventEntity)
    suspend fun getById(id: String): NotificationEventEntity?
    fun observeByEmergencyEvent(emergencyEventId: String): Flow<List<NotificationEventEntity>>
}
