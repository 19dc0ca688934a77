/*
 * Implements EmergencyStateSnapshotRepository by forwarding every call to
 * EmergencyStateSnapshotDao, which keeps the one snapshot row (id 0).
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.dao.EmergencyStateSnapshotDao
import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import kotlinx.coroutines.flow.Flow

class RoomEmergencyStateSnapshotRepository(
    private val dao: EmergencyStateSnapshotDao,
) : EmergencyStateSnapshotRepository {
    override suspend fun save(snapshot: EmergencyStateSnapshotEntity) = dao.upsert(snapshot)
    override suspend fun clear() = dao.clear()
    override suspend fun getCurrent(): EmergencyStateSnapshotEntity? = dao.getSnapshot()
    override fun observeCurrent(): Flow<EmergencyStateSnapshotEntity?> = dao.observeSnapshot()
}
