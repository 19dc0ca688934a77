package com.peldetia.app.navigation

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

/** Deletes the selected conversation by its id. */
suspend fun deleteConversation(
    conversationRepository: ConversationRepository,
    selected: ConversationEntity,
) = conversationRepository.delete(selected.id)
