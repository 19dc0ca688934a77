/*
 * Holds the one persisted emergency state snapshot: each flow's state stored by its enum name, the
 * event it belongs to, and when it was last written. The row id is always 0.
 */
package com.peldetia.core.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_state_snapshot")
data class EmergencyStateSnapshotEntity(
    @PrimaryKey val id: Int = 0,
    val emergencyEventId: String?,
    val mainState: String,
    val locationFlowState: String,
    val unified911FlowState: String,
    val emergencyServiceFlowState: String,
    val familyAlertFlowState: String,
    val companionState: String,
    val lastUpdatedAtEpochMillis: Long,
)
