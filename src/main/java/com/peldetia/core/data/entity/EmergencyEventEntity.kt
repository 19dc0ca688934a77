/*
 * Records one emergency incident, and resolvedAtEpochMillis is null when no resolution time is
 * set.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_events")
data class EmergencyEventEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "activated_by_user_id") val userId: String,
    @ColumnInfo(name = "incident_type") val incidentType: String,
    val status: String,
    @ColumnInfo(name = "triggered_at") val createdAtEpochMillis: Long,
    @ColumnInfo(name = "resolved_at") val resolvedAtEpochMillis: Long?,
)
