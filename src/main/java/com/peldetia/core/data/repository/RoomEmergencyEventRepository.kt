/*
 * Implements EmergencyEventRepository by forwarding every call unchanged to EmergencyEventDao,
 * with no checks, mapping or threading of its own. save is routed to the DAO's upsert method.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.dao.EmergencyEventDao
import com.peldetia.core.data.entity.EmergencyEventEntity
import kotlinx.coroutines.flow.Flow

class RoomEmergencyEventRepository(private val dao: EmergencyEventDao) : EmergencyEventRepository {
    override suspend fun save(event: EmergencyEventEntity) = dao.upsert(event)
    override suspend fun getById(id: String): EmergencyEventEntity? = dao.getById(id)
    override fun observeById(id: String): Flow<EmergencyEventEntity?> = dao.observeById(id)
    override fun observeByUser(userId: String): Flow<List<EmergencyEventEntity>> = dao.observeByUser(userId)
}
