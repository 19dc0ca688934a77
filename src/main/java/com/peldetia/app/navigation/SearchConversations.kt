/*
 * Streams the conversations that match the current query for a user into a produceState scope, and
 * sets an empty list when there is no user. The query is read only once per call, so a changed
 * query needs a fresh invocation.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository

internal class SearchConversations(
    private val userId: String?,
    private val conversationRepository: ConversationRepository,
    private val queryState: MutableState<String>,
) {
    suspend operator fun invoke(scope: ProduceStateScope<List<ConversationEntity>>) {
        if (userId == null) {
            scope.value = emptyList()
            return
        }
        // This suspends while the flow runs, and each list passes through
        // ConversationListCollector.
        conversationRepository.searchConversations(userId, queryState.value)
            .collect(ConversationListCollector(scope))
    }
}
