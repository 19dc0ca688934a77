/*
 * Stores emergency events. save writes one, getById reads one once, and the observe methods return
 * flows by id or by user.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.EmergencyEventEntity
import kotlinx.coroutines.flow.Flow

interface EmergencyEventRepository {
    suspend fun save(event: EmergencyEventEntity)
    suspend fun getById(id: String): EmergencyEventEntity?
    fun observeById(id: String): Flow<EmergencyEventEntity?>
    fun observeByUser(userId: String): Flow<List<EmergencyEventEntity>>
}
