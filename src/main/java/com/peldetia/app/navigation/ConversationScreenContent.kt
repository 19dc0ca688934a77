/*
 * Shows the conversation detail destination for the conversationId argument taken from the back
 * stack entry. It runs two producers keyed on that id: one fetches the conversation once, and the
 * other streams its messages. A new id restarts both. The screen is drawn only after the
 * conversation value is non-null. Back pops a single entry. Starting a new conversation runs the
 * callback, then pops down to the emergency companion route and keeps that route on the stack.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import com.peldetia.core.data.repository.ConversationRepository
import com.peldetia.feature.companion.ConversationDetailScreen

internal class ConversationScreenContent(
    private val conversationRepository: ConversationRepository,
    private val navController: NavHostController,
    private val startNewConversation: () -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // If the argument is missing, both producers give empty values, so nothing is rendered.
        val conversationId = entry.arguments?.getString("conversationId")

        val conversationState = produceState<ConversationEntity?>(
            initialValue = null,
            key1 = conversationId,
        ) {
            if (conversationId == null) {
                value = null
                return@produceState
            }
            // The produced state persists across key changes, so clearing it before the fetch
            // keeps a changed id from briefly showing the previous conversation.
            value = null
            value = conversationRepository.getConversation(conversationId)
        }

        val messagesState = produceState<List<ConversationMessageEntity>>(
            initialValue = emptyList(),
            key1 = conversationId,
        ) {
            if (conversationId == null) {
                value = emptyList()
                return@produceState
            }
            // collect suspends until the producer is cancelled, which happens when the id changes
            // or the composable leaves, so every emission replaces the list.
            conversationRepository.observeMessages(conversationId).collect { messages ->
                value = messages
            }
        }

        // Nothing is shown until the conversation has been loaded.
        conversationState.value?.let { conversation ->
            ConversationDetailScreen(
                conversation = conversation,
                messages = messagesState.value,
                onBack = { navController.popBackStack() },
                onContinueInNewConversation = {
                    startNewConversation()
                    navController.popBackStack(
                        route = PeldetiaDestination.EmergencyCompanion.route,
                        inclusive = false,
                    )
                },
            )
        }
    }
}
