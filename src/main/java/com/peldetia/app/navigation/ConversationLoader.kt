/*
 * Sets a produceState value to the conversation fetched by id from the repository, or to null when
 * the id is null.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

private suspend fun ProduceStateScope<ConversationEntity?>.loadConversation(
    conversationId: String?,
    conversationRepository: ConversationRepository,
) {
    value = conversationId?.let { conversationRepository.getConversation(it) }
}
