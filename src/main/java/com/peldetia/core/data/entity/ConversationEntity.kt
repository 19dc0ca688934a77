/*
 * Holds one conversation's summary row, with timestamps in epoch milliseconds.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "title") val originalTitle: String,
    @ColumnInfo(name = "last_message_preview") val lastMessagePreview: String,
    @ColumnInfo(name = "created_at") val createdAtEpochMillis: Long,
    @ColumnInfo(name = "updated_at") val updatedAtEpochMillis: Long,
    val pinned: Boolean = false,
    @ColumnInfo(name = "remote_sync_state") val syncState: String = "LOCAL_ONLY",
    // Set by a rename; the first message's title stays in originalTitle.
    @ColumnInfo(name = "local_title") val localTitle: String? = null,
) {
    /** The title to show: a local rename wins over the original. */
    val title: String get() = localTitle ?: originalTitle
}
