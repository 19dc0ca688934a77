/*
 * Stores conversations and messages in Room through ConversationDao. Start, append and rename set
 * syncState to LOCAL_ONLY. pendingSync lists those rows only when a remote store is set, and
 * markSynced sets SYNCED, so a sync pass uploads pending rows and then marks each one. Text is
 * trimmed before storage.
 */
package com.peldetia.core.data.repository

import com.peldetia.core.data.dao.ConversationDao
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import com.peldetia.core.data.entity.ConversationSpeaker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/** Room-backed [ConversationRepository]. The first message seeds the title. */
class RoomConversationRepository(
    private val dao: ConversationDao,
    val remote: RemoteConversationStore? = null,
) : ConversationRepository {

    // Ids changed since pendingSync last listed them; guarded by syncLock.
    private val syncLock = Mutex()
    private val editedSinceListed = mutableSetOf<String>()

    override fun observeConversations(userId: String): Flow<List<ConversationEntity>> =
        dao.observeConversations(userId)

    override fun searchConversations(userId: String, query: String): Flow<List<ConversationEntity>> {
        val q = query.trim()
        // A query of "  " observes everything, while " tea " searches for "tea".
        return if (q.isEmpty()) dao.observeConversations(userId)
        else dao.searchConversations(userId, "%$q%")
    }

    override fun observeMessages(conversationId: String): Flow<List<ConversationMessageEntity>> =
        dao.observeMessages(conversationId)

    override suspend fun getConversation(id: String): ConversationEntity? = dao.getConversation(id)

    override suspend fun getMessages(conversationId: String): List<ConversationMessageEntity> =
        dao.getMessages(conversationId)

    override suspend fun startConversation(
        userId: String,
        firstMessage: String,
        nowEpochMillis: Long,
        speaker: ConversationSpeaker,
    ): String {
        val id = UUID.randomUUID().toString()
        val trimmed = firstMessage.trim()
        // This row must exist before appendMessage runs, because appendMessage does nothing for an
        // unknown id.
        dao.upsertConversation(
            ConversationEntity(
                id = id,
                userId = userId,
                originalTitle = titleFrom(trimmed),
                lastMessagePreview = trimmed,
                createdAtEpochMillis = nowEpochMillis,
                updatedAtEpochMillis = nowEpochMillis,
                syncState = "LOCAL_ONLY",
            ),
        )
        // A blank firstMessage still creates a conversation titled "New conversation" that holds
        // one empty message.
        appendMessage(id, speaker, trimmed, nowEpochMillis)
        return id
    }

    override suspend fun appendMessage(
        conversationId: String,
        speaker: ConversationSpeaker,
        text: String,
        nowEpochMillis: Long,
    ) {
        val conv = dao.getConversation(conversationId) ?: return
        val trimmed = text.trim()
        // Each append refreshes the preview and update time and makes a SYNCED conversation
        // pending again.
        val updatedConv = conv.copy(
            lastMessagePreview = trimmed,
            updatedAtEpochMillis = nowEpochMillis,
            syncState = "LOCAL_ONLY",
        )
        val message = ConversationMessageEntity(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            speaker = speaker.name,
            text = trimmed,
            sentAtEpochMillis = nowEpochMillis,
        )
        syncLock.withLock {
            dao.appendMessage(updatedConv, message)
            editedSinceListed += conversationId
        }
    }

    override suspend fun rename(conversationId: String, title: String) {
        val trimmed = title.trim()
        // Whitespace-only titles are ignored, leaving the title and sync state as they were.
        if (trimmed.isBlank()) return
        dao.renameConversation(conversationId, trimmed)
        // A rename is a local content change: keep the sync state honest:
        syncLock.withLock {
            dao.setSyncState(conversationId, "LOCAL_ONLY")
            editedSinceListed += conversationId
        }
    }

    /**
     * Pinning does not touch the sync state here, so pinning alone does not mark a conversation
     * pending.
     */
    override suspend fun setPinned(conversationId: String, pinned: Boolean) =
        dao.setPinned(conversationId, pinned)

    override suspend fun delete(conversationId: String) {
        // The local delete comes first, so it stands even when the remote call fails or no remote
        // store is set.
        dao.deleteConversation(conversationId)
        // Best-effort mirror the deletion to the cloud for THIS conversation.
        // We delete only what we know about (we don't enumerate the cloud here).
        runCatching { remote?.delete(conversationId) }
    }

    /** Conversations changed since they were last uploaded; none without a remote store. */
    override suspend fun pendingSync(userId: String): List<ConversationEntity> =
        if (remote == null) emptyList()
        else syncLock.withLock {
            dao.conversationsWithSyncState(userId, "LOCAL_ONLY")
                .also { rows -> rows.forEach { editedSinceListed -= it.id } }
        }

    /**
     * Any later append or rename sets LOCAL_ONLY again and returns the row to pendingSync.
     */
    override suspend fun markSynced(conversationId: String) {
        syncLock.withLock {
            if (conversationId !in editedSinceListed) dao.setSyncState(conversationId, "SYNCED")
        }
    }

    // The first line of the first message, capped, becomes the conversation title.
    private fun titleFrom(firstMessage: String): String {
        // Only the first line counts: "Hello" followed by a newline and "world" gives "Hello".
        val firstLine = firstMessage.lineSequence().firstOrNull()?.trim().orEmpty()
        if (firstLine.isEmpty()) return "New conversation"
        // A 60-character first line becomes its first 48 characters, with trailing spaces trimmed
        // and an ellipsis added, so a title is at most 49 characters.
        return if (firstLine.length <= TITLE_MAX) firstLine
        else firstLine.take(TITLE_MAX).trimEnd() + "…"
    }

    private companion object {
        const val TITLE_MAX = 48
    }
}
