/*
 * Defines the conversation history contract: callers observe lists and messages as flows and
 * change them through suspend calls. The two sync methods work as a pair. A sync pass reads
 * pendingSync, uploads each conversation, then calls markSynced on it. In the Room implementation,
 * a later write puts the conversation back in the pending set.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import com.peldetia.core.data.entity.ConversationSpeaker
import kotlinx.coroutines.flow.Flow

/**
 * Local-first, reactive access to a user's conversation history on this
 * device. All mutations persist to Room; UI observes the flows.
 */
interface ConversationRepository {

    fun observeConversations(userId: String): Flow<List<ConversationEntity>>

    /** Conversations matching [query]; falls back to all when blank. */
    fun searchConversations(userId: String, query: String): Flow<List<ConversationEntity>>

    fun observeMessages(conversationId: String): Flow<List<ConversationMessageEntity>>

    /**
     * Returns null when no conversation has this id.
     */
    suspend fun getConversation(id: String): ConversationEntity?

    suspend fun getMessages(conversationId: String): List<ConversationMessageEntity>

    /** Creates a conversation seeded with [firstMessage] and returns its id. */
    suspend fun startConversation(
        userId: String,
        firstMessage: String,
        nowEpochMillis: Long,
        speaker: ConversationSpeaker = ConversationSpeaker.USER,
    ): String

    /**
     * The caller passes the timestamp rather than the repository reading a clock, so the caller
     * sets each message's time.
     */
    suspend fun appendMessage(
        conversationId: String,
        speaker: ConversationSpeaker,
        text: String,
        nowEpochMillis: Long,
    )

    suspend fun rename(conversationId: String, title: String)

    suspend fun setPinned(conversationId: String, pinned: Boolean)

    suspend fun delete(conversationId: String)

    // ---------------------------------------------------------------------
    // Cloud sync.
    // ---------------------------------------------------------------------

    /** Conversations written since their last cloud sync (to upload). */
    suspend fun pendingSync(userId: String): List<ConversationEntity>

    /**
     * Call this only after this conversation has been uploaded, so that it leaves the pending set.
     */
    suspend fun markSynced(conversationId: String)
}
