/*
 * Holds one conversation's summary row, with timestamps in epoch milliseconds.
 */
package com.peldetia.core.data.entity

data class ConversationEntity(
    val id: String,
    val userId: String,
    val title: String,
    val lastMessagePreview: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val pinned: Boolean = false,
    val syncState: String = "LOCAL_ONLY",
)
