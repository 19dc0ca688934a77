/*
 * Shows the conversation list inside an animated navigation destination and connects its callbacks
 * to navigation, repository writes and the companion session. The composable keeps two pieces of
 * state. The search query drives a repository search. The selected conversation id opens the
 * action sheet. The top-level helpers receive everything as parameters, launch repository work on
 * the given scope and then clear the selection, which closes the sheet.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.ConversationRepository
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.companion.ConversationActionsSheet
import com.peldetia.feature.companion.ConversationRecorder
import com.peldetia.feature.companion.ConversationsScreen
import com.peldetia.feature.companion.EmergencyCompanionCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Kicks off a new conversation, walks the user to the chat, and starts the companion session. */
private fun onConversationStarted(
    startNewConversation: () -> Unit,
    popOrOpenChat: () -> Unit,
    scope: CoroutineScope,
    companionCoordinator: EmergencyCompanionCoordinator,
    text: String,
) {
    // The new conversation is set up and navigation is requested synchronously, in that order.
    // Only companionCoordinator.start runs in a coroutine on the given scope, so this function
    // returns without waiting for the session to begin.
    startNewConversation()
    popOrOpenChat()
    scope.launch { companionCoordinator.start(text) }
}

/**
 * Bottom-nav routing: Home pops back to (or opens) the Home route; Chat pops back to the
 * companion screen or opens chat; Circle and Profile open their dedicated screens.
 */
private fun onTabSelected(
    navController: NavHostController,
    popOrOpenChat: () -> Unit,
    openSafetyCircle: () -> Unit,
    openSettings: () -> Unit,
    tab: PeldetiaTab,
) {
    when (tab) {
        PeldetiaTab.Home -> {
            // Clear any stacked destinations above Home; navigate there if it isn't on the stack.
            if (!navController.popBackStack(PeldetiaDestination.Home.route, inclusive = false)) {
                navController.navigate(PeldetiaDestination.Home.route)
            }
        }
        PeldetiaTab.Chat -> popOrOpenChat()
        PeldetiaTab.Circle -> openSafetyCircle()
        PeldetiaTab.Profile -> openSettings()
    }
}

/**
 * The rename is launched and the selection is cleared at once, without waiting for the write to
 * finish, so the sheet closes even while the rename is still running.
 */
private fun onRename(
    scope: CoroutineScope,
    conversationRepository: ConversationRepository,
    entity: ConversationEntity,
    selectedConversationId: MutableState<String?>,
    title: String,
) {
    scope.launch { conversationRepository.renameConversation(entity, title) }
    selectedConversationId.value = null
}

/**
 * This follows the same pattern as onRename: the delete runs in a coroutine while the selection is
 * cleared immediately.
 */
private fun onDelete(
    scope: CoroutineScope,
    conversationRepository: ConversationRepository,
    entity: ConversationEntity,
    selectedConversationId: MutableState<String?>,
) {
    scope.launch { conversationRepository.deleteConversation(entity) }
    selectedConversationId.value = null
}

/**
 * The recorder check runs synchronously and does not wait for the delete. For example, deleting
 * conversation "a" while the recorder holds "a" starts a new conversation, but if the recorder
 * holds "b" the recorder is left untouched.
 */
private fun onDeleteAndStop(
    scope: CoroutineScope,
    conversationRecorder: ConversationRecorder,
    entity: ConversationEntity,
    startNewConversation: () -> Unit,
    conversationRepository: ConversationRepository,
    selectedConversationId: MutableState<String?>,
) {
    scope.launch { conversationRepository.deleteConversation(entity) }
    // If this conversation is the one being recorded, move the recorder to a fresh session.
    if (conversationRecorder.conversationId == entity.id) startNewConversation()
    selectedConversationId.value = null
}

@Suppress("TOO_LONG_FUNCTION")
@Composable
private fun AnimatedContentScope.PeldetiaNavHostScreen(
    entry: NavBackStackEntry,
    safetyCircleRepository: SafetyCircleRepository?,
    authRepository: AuthRepository,
    conversationRepository: ConversationRepository,
    navController: NavHostController,
    openChat: () -> Unit,
    startNewConversation: () -> Unit,
    scope: CoroutineScope,
    companionCoordinator: EmergencyCompanionCoordinator,
    openListening: () -> Unit,
    openSos: () -> Unit,
    openSafetyCircle: () -> Unit,
    openSettings: () -> Unit,
    conversationRecorder: ConversationRecorder,
) {
    // A null id means no user is signed in, so the list stays empty and isSignedIn is passed as
    // false.
    val userId = authRepository.currentUserId()
    // rememberSaveable keeps the query across configuration changes. The selection below uses
    // plain remember, so it is lost when the activity is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // User-scoped conversations from the repo, narrowed by the search query.
    val conversations by produceState(listOf<ConversationEntity>(), userId, query) {
        // produceState restarts this block whenever userId or query changes, so each edit to the
        // query runs a new search. The list starts empty until the first search returns.
        value = if (userId == null) emptyList() else conversationRepository.searchConversations(userId, query)
    }
    // Which conversation's action sheet is open (rename / delete), if any.
    val selectedConversationId = remember { mutableStateOf<String?>(null) }

    // Return to the companion screen if it's on the back stack, otherwise open chat.
    val popOrOpenChat: () -> Unit = {
        if (!navController.popBackStack(PeldetiaDestination.EmergencyCompanion.route, inclusive = false)) {
            // openChat is reached only when the companion route is absent from the back stack, so
            // it never stacks a second chat above an existing one.
            openChat()
        }
    }

    // onRenameConversation only records which conversation was chosen. The action sheet below does
    // the actual work. The close button is shown only when a safetyCircleRepository is present.
    ConversationsScreen(
        conversations = conversations,
        query = query,
        onQueryChange = { query = it },
        onOpenConversation = { id -> navController.navigate(PeldetiaDestination.ConversationDetail.routeFor(id)) },
        onNewChat = {
            // Start a brand-new conversation, then walk up to chat.
            startNewConversation()
            popOrOpenChat()
        },
        onRenameConversation = { selectedConversationId.value = it },
        isSignedIn = userId != null,
        showClose = safetyCircleRepository != null,
        onClose = { navController.popBackStack() },
        onTabSelected = { onTabSelected(navController, popOrOpenChat, openSafetyCircle, openSettings, it) },
        onNewConversation = { text ->
            onConversationStarted(startNewConversation, popOrOpenChat, scope, companionCoordinator, text)
        },
        onStartVoiceSession = openListening,
        onOpenSos = openSos,
        onOpenSettings = openSettings,
    )

    // The conversation action sheet (rename / delete / delete & stop), shown while a
    // conversation is selected.
    val selectedId = selectedConversationId.value
    if (selectedId != null) {
        // The selected entity is looked up in the current search results on every composition, so
        // it always reflects the latest list.
        val selected = conversations.firstOrNull { it.id == selectedId }
        if (selected == null) {
            // The selected conversation may have been deleted, or the query may have filtered it
            // out. In either case the selection is cleared, and the next composition draws no
            // sheet.
            selectedConversationId.value = null
        } else {
            // Every callback captures the entity found in this composition and passes the shared
            // selection state, so any action closes the sheet.
            ConversationActionsSheet(
                conversation = selected,
                onRename = { title -> onRename(scope, conversationRepository, selected, selectedConversationId, title) },
                onDelete = { onDelete(scope, conversationRepository, selected, selectedConversationId) },
                onDeleteAndStop = {
                    onDeleteAndStop(scope, conversationRecorder, selected, startNewConversation, conversationRepository, selectedConversationId)
                },
                onDismiss = { selectedConversationId.value = null },
            )
        }
    }
}
