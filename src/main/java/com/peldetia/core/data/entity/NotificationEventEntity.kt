/*
 * Holds one notification sent for an emergency event: its channel ("push" or "sms"), its delivery
 * status as a plain string, and when it was sent in epoch milliseconds.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notification_events")
data class NotificationEventEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "emergency_event_id") val emergencyEventId: String,
    val channel: String,
    val status: String,
    @ColumnInfo(name = "sent_at") val sentAtEpochMillis: Long,
)
