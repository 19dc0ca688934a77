/*
 * Holds one message, which is tied to its conversation through conversationId.
 */
package com.peldetia.core.data.entity

data class ConversationMessageEntity(
    val id: String,
    val conversationId: String,
    val speaker: String,
    val text: String,
    val sentAtEpochMillis: Long,
)
