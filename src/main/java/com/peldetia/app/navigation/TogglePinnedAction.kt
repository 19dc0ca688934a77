/*
 * Flips a conversation's pinned flag by writing the opposite of the selected entity's current
 * value through the repository.
 */
package com.peldetia.app.navigation

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

internal class TogglePinnedAction(
    private val conversationRepository: ConversationRepository,
    private val selected: ConversationEntity,
) {
    suspend operator fun invoke() {
        // The new value comes from the selected snapshot, not a fresh read.
        conversationRepository.setPinned(selected.id, !selected.pinned)
    }
}
