/*
 * Collects message lists from a flow into a produceState value. Each emission replaces the whole
 * previous list, so the UI shows only the newest one.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.peldetia.core.data.entity.ConversationMessageEntity

import kotlinx.coroutines.flow.FlowCollector

private class MessagesCollector(
    private val scope: ProduceStateScope<List<ConversationMessageEntity>>,
) : FlowCollector<List<ConversationMessageEntity>> {
    override suspend fun emit(value: List<ConversationMessageEntity>) {
        scope.value = value
    }
}
