/*
 * Holds one location fix taken during an emergency event, with its capture time in epoch
 * milliseconds.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_events")
data class LocationEventEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "emergency_event_id") val emergencyEventId: String,
    val latitude: Double,
    val longitude: Double,
    @ColumnInfo(name = "captured_at") val capturedAtEpochMillis: Long,
)
