/*
 * Drives the companion UI inside MainActivity under Robolectric on a fixed 411x891 dp screen. It
 * covers typed chat with a daily reply quota, voice turns through the shadow speech recognizer,
 * and the conversation list with search, open, rename, pin and delete. Replies come from a local
 * HTTP server that streams one fixed server-sent event through GeminiEndpoint.worker, and
 * conversations live in an in-memory Room database. Both are kept in fields so tearDown stops and
 * closes whichever a test created. Waits poll semantics nodes or the main looper for up to five
 * seconds, and the voice test steps the compose clock by hand to reach each new recognizer.
 */
package com.peldetia.feature.companion

import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import com.peldetia.app.MainActivity
import com.peldetia.app.runVoiceTurn
import com.peldetia.app.navigation.ConversationScreenContent
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.app.navigation.SearchConversations
import com.peldetia.app.navigation.SpeakingScreenContent
import com.peldetia.app.navigation.ThinkingScreenContent
import com.peldetia.app.navigation.TogglePinnedAction
import com.peldetia.app.navigation.VoiceListeningRoute
import com.peldetia.app.navigation.VoiceTroubleRoute
import com.peldetia.app.navigation.deleteConversation
import com.peldetia.app.navigation.renameConversation
import com.peldetia.core.ai.AndroidNetworkStatus
import com.peldetia.core.ai.CompanionResponseProvider
import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.ai.DailyLimitedCompanionResponseProvider
import com.peldetia.core.ai.DailyReplyLimit
import com.peldetia.core.ai.GEMINI_EVERYDAY_CHAT_MODELS
import com.peldetia.core.ai.GeminiCompanionResponseProvider
import com.peldetia.core.ai.GeminiEndpoint
import com.peldetia.core.ai.HttpGeminiTextGenerator
import com.peldetia.core.ai.NearbyPlacesCard
import com.peldetia.core.ai.ReplyCountStore
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.emergencyengine.EmergencyIntentDecision
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import com.peldetia.core.voice.AndroidSpeechOutput
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.TimingSpeechTranscriber
import com.peldetia.core.voice.VoiceEmergencyIntentReporter
import com.peldetia.designsystem.PeldetiaTheme
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CompanionScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    private var server: HttpServer? = null
    private var database: PeldetiaDatabase? = null

    /** Reduce-motion on, so Peldetia's pose stays still and the screens can go idle. */
    @Before
    fun stillMotion() {
        Settings.Global.putFloat(rule.activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun tearDown() {
        // Null-safe because a test may create neither the server nor the database.
        server?.stop(0)
        database?.close()
    }

    /** A local Gemini stand-in that streams one reply. */
    private fun localGemini(): GeminiEndpoint {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/v1beta/models/") { exchange ->
            exchange.requestBody.readBytes()
            // One event-stream data line ending in a blank line, carrying a single candidate text
            // that the tests wait for.
            val body = "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"Kumusta! I'm right here.\"}]}}]}\n\n".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        // The token lambda always returns the same fixed value, and !! fails the test if worker
        // gives null for this URL.
        return GeminiEndpoint.worker("http://127.0.0.1:${http.address.port}") { "token" }!!
    }

    /**
     * Builds a coordinator in which everything except the reply provider is fixed: an empty
     * emergency snapshot, no nearby places, offline, no speaker judgement, real speech classes
     * wrapped for timing, and every voice intent confirmed.
     */
    private fun coordinator(provider: CompanionResponseProvider) = EmergencyCompanionCoordinator(
        responseProvider = provider,
        snapshotProvider = object : EmergencySnapshotProvider {
            override suspend fun currentSnapshot() = EmergencySnapshot()
        },
        nearbyLookup = { kind -> NearbyPlacesCard(kind, emptyList(), "") },
        isOnline = { false },
        recordReply = {},
        speakerJudge = { null },
        liveVoice = null,
        transcriber = TimingSpeechTranscriber(AndroidSpeechTranscriber(app)),
        speechOutput = TimingSpeechOutput(AndroidSpeechOutput(app)),
        reporter = object : VoiceEmergencyIntentReporter {
            override suspend fun reportVoiceIntent(intent: StructuredEmergencyIntent) = EmergencyIntentDecision.Confirmed(intent)
        },
    )

    private fun repository(): RoomConversationRepository {
        // Main-thread queries are allowed so composables and runBlocking reads on the test thread
        // can reach Room.
        val db = Room.inMemoryDatabaseBuilder(app, PeldetiaDatabase::class.java).allowMainThreadQueries().build()
        database = db
        return RoomConversationRepository(db.conversationDao())
    }

    /**
     * On timeout the semantics tree is printed before the error is rethrown, so the failure shows
     * what was on screen.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(rule.onRoot().printToString())
        throw e
    }

    /** Waits for [condition], running the main looper's posted work (recognizer, TTS) meanwhile. */
    private fun waitOnMain(condition: () -> Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The recognizer the next voice turn opens (a new one each turn). */
    private fun recognizerAfter(previous: SpeechRecognizer?): SpeechRecognizer {
        // runVoiceTurn waits 250 ms before it listens.
        rule.mainClock.advanceTimeBy(300)
        // Compares by identity so the previous turn's recognizer is not taken for the new one.
        waitOnMain { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it != null && it !== previous } }
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    }

    @Test
    fun typedMessageShowsTheAiReplyAndTheQuotaCountsDown() {
        val counts = mutableMapOf<String, Int>()
        // Allows 16 replies a day, keeps counts in a plain map under whatever key the limit
        // builds, and fixes the user to guest.
        val limit = DailyReplyLimit({ 16 }, object : ReplyCountStore {
            override fun read(key: String) = counts[key] ?: 0
            override fun write(key: String, count: Int) { counts[key] = count }
        }, { "guest" })
        val companion = coordinator(
            DailyLimitedCompanionResponseProvider(
                GeminiCompanionResponseProvider(HttpGeminiTextGenerator(localGemini(), GEMINI_EVERYDAY_CHAT_MODELS)), limit,
            ) { null },
        )
        rule.activity.setContent {
            PeldetiaTheme {
                EmergencyCompanionScreen(
                    coordinator = companion, userDisplayName = "Ana", companionAiAvailable = true, emergencyActive = false,
                    onBack = {}, onTabSelected = {}, onOpenListening = {}, onOpenSos = {}, onOpenConversations = {},
                    smartRepliesLeft = limit.remaining.collectAsState().value, onUpgrade = {}, wakePhraseArmed = false,
                )
            }
        }
        // Before any message, all 16 replies are left.
        rule.onNodeWithText("16 smart replies left today").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Hello Peldetia")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("Kumusta! I'm right here.")
        rule.onNodeWithText("Hello Peldetia").assertExists()
        // One reply has used up one slot of the quota, so 16 becomes 15.
        rule.onNodeWithText("15 smart replies left today").assertExists()
    }

    @Test
    fun silentVoiceTurnSaysSoThenASpokenOneIsAnsweredOnTheSpeakingScreen() {
        val companion = coordinator(GeminiCompanionResponseProvider(HttpGeminiTextGenerator(localGemini(), GEMINI_EVERYDAY_CHAT_MODELS)))
        // One lambda passed to VoiceListeningRoute sets this flag and launches runVoiceTurn in the
        // composition's scope, and another clears it.
        val manualVoiceTurn = MutableStateFlow(false)
        val visited = mutableListOf<String?>()
        lateinit var nav: NavHostController
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                val scope = rememberCoroutineScope()
                val listening = VoiceListeningRoute(
                    companion, manualVoiceTurn, MutableStateFlow(0f), { true },
                    { manualVoiceTurn.value = true; scope.launch { runVoiceTurn(companion, manualVoiceTurn) } },
                    nav, { manualVoiceTurn.value = false }, {}, {},
                )
                val trouble = VoiceTroubleRoute(companion, AndroidNetworkStatus(app), nav)
                NavHost(nav, PeldetiaDestination.Listening.route) {
                    composable(PeldetiaDestination.Listening.route) { listening(this, it) }
                    composable(PeldetiaDestination.Thinking.route) { ThinkingScreenContent(it, companion, nav, {}, false) }
                    composable(PeldetiaDestination.Speaking.route) { SpeakingScreenContent(it, companion, nav) }
                    composable(PeldetiaDestination.Trouble.route) { trouble(this, it) }
                    composable(PeldetiaDestination.EmergencyCompanion.route) { Text("chat") }
                }
                // Records every destination route so the test can tell the Speaking screen was
                // reached, even after navigation moves on.
                nav.addOnDestinationChangedListener { _, destination, _ -> visited += destination.route }
            }
        }
        // The first turn starts without a tap, and null means any recognizer counts as new.
        val silent = recognizerAfter(null)
        // A speech timeout is expected to bring up the try-again prompt.
        shadowOf(silent).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        waitOnMain { rule.onAllNodes(hasText("Tap me to try again", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("Start listening").performClick()
        // Tapping starts a second turn with its own recognizer.
        val spoken = recognizerAfter(silent)
        val heard = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Paano maghanda sa bagyo?"))
        }
        // Delivers one recognition result in the recognizer's results bundle.
        shadowOf(spoken).triggerOnResults(heard)
        waitOnMain { PeldetiaDestination.Speaking.route in visited }
        waitFor("Kumusta! I'm right here.")
        // The heard text becomes the first turn of the transcript.
        assertEquals("Paano maghanda sa bagyo?", companion.transcript.value.first().text)
    }

    @Test
    fun conversationsListSearchOpenStartNewRenamePinDelete() {
        val repository = repository()
        val recorder = ConversationRecorder(repository)
        runBlocking {
            recorder.record("user-1", listOf(CompanionTurn(CompanionTurn.Speaker.USER, "What goes in a go-bag?")))
            // startNew between the two record calls puts them in separate conversations, so there
            // are two rows.
            recorder.startNew()
            recorder.record("user-1", listOf(CompanionTurn(CompanionTurn.Speaker.USER, "Typhoon tips please")))
        }
        val query = mutableStateOf("")
        val selected = mutableStateOf<String?>(null)
        lateinit var nav: NavHostController
        rule.activity.setContent {
            PeldetiaTheme {
                nav = rememberNavController()
                val scope = rememberCoroutineScope()
                val detail = ConversationScreenContent(repository, nav) { recorder.startNew() }
                NavHost(nav, PeldetiaDestination.EmergencyCompanion.route) {
                    composable(PeldetiaDestination.EmergencyCompanion.route) { Text("chat") }
                    composable(PeldetiaDestination.Conversations.route) {
                        // produceState restarts whenever query.value changes, which reruns the
                        // search with the new query.
                        val conversations = produceState(listOf<ConversationEntity>(), query.value) {
                            SearchConversations("user-1", repository, query)(this)
                        }.value
                        ConversationsScreen(
                            conversations = conversations, query = query.value, onQueryChange = { query.value = it },
                            onOpen = { id -> nav.navigate(PeldetiaDestination.ConversationDetail.routeFor(id)) },
                            onNewConversation = {}, onConversationActions = { selected.value = it },
                            signedIn = true, accountBackupAvailable = false, onBack = {},
                        )
                        // The actions sheet shows only while selected names an id in the current
                        // list, and each action clears selected as soon as it launches.
                        conversations.firstOrNull { it.id == selected.value }?.let { chosen ->
                            ConversationActionsSheet(
                                conversation = chosen,
                                onRename = { title -> scope.launch { renameConversation(repository, chosen, title) }; selected.value = null },
                                onTogglePin = { scope.launch { TogglePinnedAction(repository, chosen)() }; selected.value = null },
                                onDelete = { scope.launch { deleteConversation(repository, chosen) }; selected.value = null },
                                onDismiss = { selected.value = null },
                            )
                        }
                    }
                    composable(PeldetiaDestination.ConversationDetail.route) { with(detail) { invoke(it) } }
                }
            }
        }
        // Navigation runs on the idle UI thread, after the NavHost has composed.
        rule.runOnIdle { nav.navigate(PeldetiaDestination.Conversations.route) }
        waitFor("Typhoon tips please")
        rule.onNode(hasSetTextAction()).performTextInput("go-bag")
        // Typing the search text filters out the other conversation.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Typhoon tips please").fetchSemanticsNodes().isEmpty() }
        // [0] because the title text can match more than one node.
        rule.onAllNodesWithText("What goes in a go-bag?")[0].performClick()
        waitFor("You and Peldetia talked this through")
        // Starting a new conversation from the detail screen leads back to the chat route.
        rule.onNodeWithText("Ask Peldetia something new").performClick()
        rule.waitForIdle()
        assertEquals(PeldetiaDestination.EmergencyCompanion.route, nav.currentDestination?.route)
        // The recorder's conversation id is cleared, so the next record starts a new row.
        assertEquals(null, recorder.conversationId)

        // Clears the search so both conversations are listed again.
        rule.runOnIdle { query.value = ""; nav.navigate(PeldetiaDestination.Conversations.route) }
        waitFor("Typhoon tips please")
        rule.onNodeWithContentDescription("Options for Typhoon tips please").performClick()
        rule.onNodeWithText("Rename").performClick()
        rule.onNodeWithContentDescription("Conversation name").performTextReplacement("Storm prep")
        rule.onNodeWithText("Save name").performClick()
        waitFor("Storm prep")
        rule.onNodeWithContentDescription("Options for What goes in a go-bag?").performClick()
        rule.onNodeWithText("Pin to the top").performClick()
        // The pinned conversation is expected first in the repository's order, which is how the
        // pin is checked.
        rule.waitUntil(5_000) { runBlocking { repository.observeConversations("user-1").first() }.first().pinned }
        rule.onNodeWithContentDescription("Options for Storm prep").performClick()
        rule.onNodeWithText("Delete this conversation").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Storm prep").fetchSemanticsNodes().isEmpty() }
        // After the deletion, only the unrenamed go-bag conversation remains.
        assertEquals(listOf("What goes in a go-bag?"), runBlocking { repository.observeConversations("user-1").first() }.map { it.title })
    }
}
