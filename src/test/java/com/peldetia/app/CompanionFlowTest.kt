package com.peldetia.app

import android.Manifest
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.emergencyengine.Unified911FlowState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The companion from the app's start: chat, its history, and a voice turn that hears nothing. */
class CompanionFlowTest : MainActivityTestBase() {
    // The AI worker (BuildConfig.PELDETIA_AI_URL) can't be reached here, so replies come from the
    // phone; the hidden keyword lists read every line as a cry for help, so they are the police steps.
    private val offlineReply = "Get somewhere safe first"

    private fun openChatTab() {
        rule.onNode(hasText("Chat") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        on(PeldetiaDestination.EmergencyCompanion)
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    private val repository get() = RoomConversationRepository(graph.database.conversationDao())

    private fun conversations() = runBlocking { repository.observeConversations(graph.authRepository.currentUserId()!!).first() }

    // Messages recorded in the user's one conversation.
    private fun recorded() = conversations().singleOrNull()?.let { runBlocking { repository.observeMessages(it.id).first() }.size } ?: 0

    // Lists are taller than the screen: brings their items into view one by one until one matches.
    private fun listed(text: String) = listed(hasText(text))

    private fun listed(matcher: SemanticsMatcher) {
        var index = 0
        step {
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(index++ % 8) }.let { false }
        }
    }

    private fun openOptions(title: String) {
        listed(hasContentDescription("Options for $title"))
        // The row may sit under the tab bar, so the button's click action is run, not a touch.
        rule.onNodeWithContentDescription("Options for $title").performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun search(text: String) {
        listed(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
    }

    @Test fun aTypedLineStartsAnEmergencyThenHistoryFindsRenamesPinsStartsNewAndDeletes() {
        onHome()
        openChatTab()
        step { shows("16 smart replies left today") }
        // A typed line reads as a cry for help: the emergency starts, its screen opens and the
        // dialer opens on 911; Back leaves it for Home, and the chat goes on.
        send("Hello Peldetia")
        on(PeldetiaDestination.EmergencyActive)
        val dial = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:911", dial.action to dial.dataString)
        assertEquals(Unified911FlowState.Dialing, runBlocking { graph.emergencyController.observeSnapshot().first() }?.unified911FlowState)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        on(PeldetiaDestination.Home)
        openChatTab()
        // Each reply shows and is recorded in the conversation before the next message goes.
        step { has(offlineReply) && recorded() == 2 }
        send("Tell me about typhoons")
        step { recorded() == 4 }
        // That line came while the emergency was in progress, so no second dialer opened.
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)
        // Replies made on the phone don't use up smart replies.
        assertEquals(16, graph.dailyReplyLimit.remaining.value)

        rule.onNodeWithContentDescription("More options").performClick()
        step { shows("Recent chats") }
        rule.onNodeWithText("Recent chats").performClick()
        on(PeldetiaDestination.Conversations)
        // No remote store is set, so the list doesn't claim an account backup.
        listed("Kept on this phone. They can't follow you to another one yet.")
        listed("Hello Peldetia")
        // Search looks through what was said, not only the title.
        search("typhoons")
        listed("Hello Peldetia")
        search("earthquake")
        listed("Nothing matches that")
        search("")

        openOptions("Hello Peldetia")
        step { shows("Rename") }
        rule.onNodeWithText("Rename").performClick()
        step { shows("Save name") }
        rule.onNodeWithContentDescription("Conversation name").performTextReplacement("Storm talk")
        rule.onNodeWithText("Save name").performClick()
        openOptions("Storm talk")
        step { shows("Pin to the top") }
        rule.onNodeWithText("Pin to the top").performClick()
        step { conversations().single().pinned && !shows("Pin to the top") }

        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        step { shows("New chat") }
        rule.onNodeWithText("New chat").performClick()
        on(PeldetiaDestination.EmergencyCompanion)
        listed("Try asking about")
        assertTrue(!has(offlineReply) && !shows("Tell me about typhoons"))

        rule.onNodeWithContentDescription("More options").performClick()
        step { shows("Recent chats") }
        rule.onNodeWithText("Recent chats").performClick()
        on(PeldetiaDestination.Conversations)
        openOptions("Storm talk")
        step { shows("Delete this conversation") }
        rule.onNodeWithText("Delete this conversation").performClick()
        step { shows("Delete") }
        rule.onNodeWithText("Delete").performClick()
        listed("No chats yet")
        assertEquals(emptyList<Any>(), conversations())
    }

    @Test fun talkThatHearsNothingSaysSo() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        onHome()
        openChatTab()
        rule.onNodeWithContentDescription("Talk to Peldetia").performClick()
        on(PeldetiaDestination.Listening)
        // The turn tries Gemini Live first, then listens on the phone's recognizer.
        step { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        step { has("Tap me to try again") }
    }
}
