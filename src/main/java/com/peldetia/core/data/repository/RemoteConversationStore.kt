/*
 * Defines the remote half of conversation sync. upload sends a conversation together with its
 * messages, and downloadAll returns the same pairing for a user.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity

/**
 * Seam for the conversation sync backend. Without a remote store,
 * conversations stay local-only.
 */
interface RemoteConversationStore {
    suspend fun upload(
        conversation: ConversationEntity,
        messages: List<ConversationMessageEntity>,
    )

    /**
     * RoomConversationRepository ignores any exception thrown here.
     */
    suspend fun delete(conversationId: String)

    /** Pulls the user's conversations, each with its messages, from the remote store. */
    suspend fun downloadAll(userId: String): List<Pair<ConversationEntity, List<ConversationMessageEntity>>>
}
