/*
 * Saves a growing companion transcript into a stored conversation a little at a time. Each call to
 * record goes through only the turns past a saved-turn count, opens a session from the first
 * non-blank turn and appends later turns to it. resume and startNew always set the session id and
 * the count together, so the two stay a pair. Callers must pass the whole transcript from its
 * start on every call, because the count is used as an index into it.
 */
package com.peldetia.feature.companion

import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.data.repository.ConversationRepository

/**
 * Tracks the active conversation id and appends transcript turns to it as they are added.
 *
 * Tracks persistence by a count of turns already saved, so recording the same transcript again
 * only persists the turns past that count: it never duplicates a turn already saved.
 *
 * The timestamp comes from an injected [clock].
 *
 * @property repository the conversation log.
 * @property clock wall-clock timestamp source, ms since epoch. Defaults to [System.currentTimeMillis].
 */
class ConversationRecorder(
    private val repository: ConversationRepository,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** The session being appended to, or null until the first turn is persisted. */
    var conversationId: String? = null
        private set

    // Index in the transcript of the next unsaved turn. Skipped blank turns raise it too.
    private var persistedTurns = 0

    /**
     * Resume appending into an already-open session rather than starting a new one.
     *
     * [alreadyPersisted] is how many turns that session already holds, so those turns of the
     * transcript are not written into the session a second time.
     *
     * @param conversationId the session to keep appending to.
     * @param alreadyPersisted how many turns [conversationId] already holds.
     */
    fun resume(conversationId: String, alreadyPersisted: Int) {
        this.conversationId = conversationId
        persistedTurns = alreadyPersisted
    }

    /**
     * Start the next [record] with a fresh session -- "new conversation". The turns recorded into
     * the session just left are already persisted and untouched; only the append target moves on.
     */
    fun startNew() {
        conversationId = null
        persistedTurns = 0
    }

    /**
     * Append any [transcript] turns not yet persisted to the current session, opening one on the
     * first non-blank turn. No-op for an anonymous (null [userId]) user, an unchanged transcript, or a
     * transcript that is not longer than what is already persisted. A turn with only whitespace is
     * skipped but still counted, so the count stays aligned with the transcript.
     */
    suspend fun record(userId: String?, transcript: List<CompanionTurn>) {
        // Example: with 3 turns saved, a 3-turn transcript returns here, and a 5-turn one saves
        // turns 4 and 5.
        if (userId == null || transcript.size <= persistedTurns) return
        for (turn in transcript.drop(persistedTurns)) {
            val text = turn.text.trim()
            if (text.isEmpty()) {
                persistedTurns++
                continue
            }
            // Read into a local once so the append branch gets a non-null id.
            val current = conversationId
            if (current == null) {
                // The returned id becomes the target, so every later turn, in this loop or in
                // later calls, goes to appendMessage.
                conversationId = repository.startConversation(
                    userId = userId,
                    firstMessage = text,
                    nowEpochMillis = clock(),
                    speaker = turn.speaker.asStored(),
                )
            } else {
                repository.appendMessage(
                    conversationId = current,
                    speaker = turn.speaker.asStored(),
                    text = text,
                    nowEpochMillis = clock(),
                )
            }
            // Counted only after the repository call returns. If that call throws, this turn stays
            // unsaved and the next record retries from it, while the turns saved earlier in the
            // loop stay counted.
            persistedTurns++
        }
    }
}
