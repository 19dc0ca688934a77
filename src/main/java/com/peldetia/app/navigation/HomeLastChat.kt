/*
 * Keeps a produceState holder set to the first conversation returned by the repository's
 * conversation search for the user, updating it on every emission.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

internal suspend fun ProduceStateScope<ConversationEntity?>.homeLastChat(
    homeUserId: String?,
    conversationRepository: ConversationRepository,
) {
    // With no user nothing is collected and the state keeps its initial value.
    if (homeUserId == null) return
    conversationRepository.searchConversations(homeUserId, "").collect { conversations ->
        value = conversations.firstOrNull()
    }
}
