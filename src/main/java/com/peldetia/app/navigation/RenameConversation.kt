package com.peldetia.app.navigation

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

/** Renames a conversation. */
suspend fun renameConversation(
    conversationRepository: ConversationRepository,
    selected: ConversationEntity,
    title: String,
) = conversationRepository.rename(selected.id, title)
