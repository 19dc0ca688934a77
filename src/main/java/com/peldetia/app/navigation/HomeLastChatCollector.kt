/*
 * Collects conversation lists into a produceState scope and writes one chosen entry each time a
 * list arrives.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.peldetia.core.data.entity.ConversationEntity

import kotlinx.coroutines.flow.FlowCollector

// Publishes the most recently updated conversation, or null when there is none.
internal class HomeLastChatCollector(
    private val scope: ProduceStateScope<ConversationEntity?>,
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) {
        // An empty list gives null; on equal timestamps the earliest such entry in list order
        // wins.
        scope.value = value.maxByOrNull { it.updatedAtEpochMillis }
    }
}
