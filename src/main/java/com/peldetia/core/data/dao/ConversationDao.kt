/*
 * Room data access for chat conversations and their messages, scoped by user id. The observing
 * queries return Flows that Room re-runs whenever their tables change, so screens watching them
 * refresh after any write here. The suspend reads return the same data once, for callers that need
 * a snapshot. appendMessage wraps the conversation and message upserts in one transaction.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Pinned rows come first, then the most recently updated. Renaming and pinning do not touch
     * updated_at, so pinning moves a row only through the pinned key.
     */
    @Query("SELECT * FROM conversations WHERE user_id = :userId ORDER BY pinned DESC, updated_at DESC")
    fun observeConversations(userId: String): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversation(id: String): ConversationEntity?

    @Upsert
    suspend fun upsertConversation(conversation: ConversationEntity)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteConversation(id: String)

    @Query("UPDATE conversations SET local_title = :title WHERE id = :id")
    suspend fun renameConversation(id: String, title: String)

    @Query("UPDATE conversations SET pinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE conversations SET remote_sync_state = :syncState WHERE id = :id")
    suspend fun setSyncState(id: String, syncState: String)

    @Query("SELECT * FROM conversations WHERE user_id = :userId AND remote_sync_state = :syncState")
    suspend fun conversationsWithSyncState(
        userId: String,
        syncState: String,
    ): List<ConversationEntity>

    @Query("SELECT * FROM conversation_messages WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    fun observeMessages(conversationId: String): Flow<List<ConversationMessageEntity>>

    @Query("SELECT * FROM conversation_messages WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    suspend fun getMessages(conversationId: String): List<ConversationMessageEntity>

    /**
     * The SQL adds no wildcards, so callers must put them in the query string, for example
     * "%rain%". The LEFT JOIN keeps conversations that have no messages searchable by title or
     * preview. GROUP BY c.id folds the several joined rows of one conversation, one per matching
     * message, into a single result. COALESCE makes a local rename take precedence over the
     * original title.
     */
    @Query(
        """
        SELECT c.*
        FROM conversations c
        LEFT JOIN conversation_messages m ON m.conversation_id = c.id
        WHERE c.user_id = :userId
          AND (
            COALESCE(c.local_title, c.title) LIKE :query
            OR c.last_message_preview LIKE :query
            OR m.content_text LIKE :query
          )
        GROUP BY c.id
        ORDER BY c.pinned DESC, c.updated_at DESC
        """,
    )
    fun searchConversations(
        userId: String,
        query: String,
    ): Flow<List<ConversationEntity>>

    @Upsert
    suspend fun upsertMessage(message: ConversationMessageEntity)

    /**
     * If either write throws, neither one is kept.
     */
    @Transaction
    suspend fun appendMessage(
        conversation: ConversationEntity,
        message: ConversationMessageEntity,
    ) {
        upsertConversation(conversation)
        upsertMessage(message)
    }
}
