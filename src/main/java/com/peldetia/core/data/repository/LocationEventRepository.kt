/*
 * Records location events and reads them by id, or observes those tied to one emergency event as a
 * list.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.LocationEventEntity
import kotlinx.coroutines.flow.Flow

interface LocationEventRepository {
    suspend fun record(locationEvent: LocationEventEntity)
    suspend fun getById(id: String): LocationEventEntity?
    fun observeByEmergencyEvent(emergencyEventId: String): Flow<List<LocationEventEntity>>
}
