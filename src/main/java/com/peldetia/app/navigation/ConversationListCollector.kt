/*
 * Feeds each list emitted by a conversation flow into a produceState scope, so the latest emission
 * becomes the state value.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope
import com.peldetia.core.data.entity.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationListCollector(
    private val scope: ProduceStateScope<List<ConversationEntity>>,
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) {
        // Each emission replaces the previous list outright; nothing is merged.
        scope.value = value
    }
}
