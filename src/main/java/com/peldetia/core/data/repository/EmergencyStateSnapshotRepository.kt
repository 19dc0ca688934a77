/*
 * Keeps a current emergency state snapshot that can be saved, cleared, read once, or observed as a
 * nullable flow.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import kotlinx.coroutines.flow.Flow

interface EmergencyStateSnapshotRepository {
    suspend fun save(snapshot: EmergencyStateSnapshotEntity)
    suspend fun clear()
    suspend fun getCurrent(): EmergencyStateSnapshotEntity?
    fun observeCurrent(): Flow<EmergencyStateSnapshotEntity?>
}
