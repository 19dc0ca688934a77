/*
 * Tests how the companion coordinator answers typed and spoken turns: offline replies, streamed
 * Gemini replies from a local HTTP server, the daily reply limit, a voice turn that times out, a
 * blocked reply to a cry for help, and two overlapping utterances. Every test builds its
 * coordinator through coordinator(), which fixes all dependencies except the response provider.
 * Reported intents pile up in reported, and each is confirmed. Voice turns run on the main
 * dispatcher through onMain, which drives Robolectric's main looper by hand. recordedTexts writes
 * a transcript into Room and reads it back, so the tests can check that what was stored matches
 * what was shown.
 */
package com.peldetia.feature.companion

import android.app.Application
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.peldetia.app.OfflineResponseProvider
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
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.emergencyengine.EmergencyIntentDecision
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent
import com.peldetia.core.voice.AndroidSpeechOutput
import com.peldetia.core.voice.AndroidSpeechTranscriber
import com.peldetia.core.voice.SpeechResult
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.TimingSpeechTranscriber
import com.peldetia.core.voice.VoiceEmergencyIntentReporter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class EmergencyCompanionCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by localGemini so that tearDown can stop the server; it stays null in tests that never
     * start one.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server?.stop(0)
    }

    /** A local Gemini stand-in that streams every reply as two SSE chunks. */
    private fun localGemini(): GeminiEndpoint {
        // Port 0 lets the OS pick a free port, and the real port is read back from http.address
        // when the endpoint URL is built.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path under this prefix gets the same reply, whichever model the generator asks
        // for.
        http.createContext("/v1beta/models/") { exchange ->
            exchange.requestBody.readBytes()
            val body = "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"Kumusta! \"}]}}]}\n\n" +
                "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"I'm right here.\"}]}}]}\n\n"
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // The length is taken from the same bytes that are written, so the response has a
            // fixed length and is not chunked.
            exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        server = http
        // The factory returns a nullable endpoint, so !! fails the test at once if the URL is
        // refused. The token lambda always gives the same string.
        return GeminiEndpoint.worker("http://127.0.0.1:${http.address.port}") { "token" }!!
    }

    /**
     * Keeps counts in memory. A key never written reads as 0, so every new store starts from zero
     * replies.
     */
    private class MapStore : ReplyCountStore {
        val counts = mutableMapOf<String, Int>()
        override fun read(key: String) = counts[key] ?: 0
        override fun write(key: String, count: Int) { counts[key] = count }
    }

    /**
     * Holds every intent the reporter receives, in order. The cry-for-help test expects exactly
     * one.
     */
    private val reported = mutableListOf<StructuredEmergencyIntent>()
    private val reporter = object : VoiceEmergencyIntentReporter {
        override suspend fun reportVoiceIntent(intent: StructuredEmergencyIntent): EmergencyIntentDecision {
            reported += intent
            // Every report is confirmed, so the coordinator never sees a rejection.
            return EmergencyIntentDecision.Confirmed(intent)
        }
    }

    /**
     * Builds a coordinator that sees an empty snapshot, gets an empty nearby card, is always
     * offline, records nothing and has no speaker judge or live voice. Only the provider changes
     * from test to test.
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
        reporter = reporter,
    )

    /** Runs [block] on the main dispatcher, idling the main looper until it completes. */
    private fun <T> onMain(block: suspend () -> T, whileRunning: () -> Unit = {}): T {
        // The coroutine is posted to the main looper, so it only moves forward when that looper is
        // idled below.
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        val looper = shadowOf(Looper.getMainLooper())
        // The first idle starts block, so that whileRunning can act on things block creates, such
        // as the latest speech recognizer.
        looper.idle()
        whileRunning()
        // Work resumed from other threads is posted back to the main looper. The loop keeps idling
        // it, with short sleeps, until the job is done.
        while (!job.isCompleted) {
            looper.idle()
            Thread.sleep(5)
        }
        // getCompleted returns the result, or rethrows the exception that block ended with.
        return job.getCompleted()
    }

    private fun recordedTexts(transcript: List<CompanionTurn>): List<String> = runBlocking {
        // Each call records the transcript as a new conversation in the app's database. record
        // sets conversationId, which is then read back.
        val repository = RoomConversationRepository(PeldetiaDatabase.getInstance(app).conversationDao())
        val recorder = ConversationRecorder(repository)
        recorder.record("user-1", transcript)
        // first() takes the message list as it stands now. Its texts are compared in order with
        // the transcript.
        repository.observeMessages(recorder.conversationId!!).first().map { it.text }
    }

    @Test
    fun typedMessageGetsOfflineReplyWithoutEndpointAndStreamedReplyWithOne() {
        val offline = coordinator(OfflineResponseProvider { null })
        // sendMessage returns only after the reply has been added to the transcript, so the checks
        // that follow can read it directly.
        runBlocking { offline.sendMessage("May sunog sa kusina namin") }
        val offlineTurns = offline.transcript.value
        assertEquals(CompanionTurn.Speaker.PELDETIA, offlineTurns.last().speaker)
        assertTrue(offlineTurns.last().text.startsWith("Pumunta ka muna"))
        assertEquals(offlineTurns.map { it.text }, recordedTexts(offlineTurns))

        val online = coordinator(GeminiCompanionResponseProvider(HttpGeminiTextGenerator(localGemini(), GEMINI_EVERYDAY_CHAT_MODELS)))
        // The expected reply is the two streamed chunks joined, with the turn result Spoken and
        // aloud = false.
        runBlocking { online.runOneTurnWithText("Hello Peldetia") }
        val onlineTurns = online.transcript.value
        assertEquals("Kumusta! I'm right here.", onlineTurns.last().text)
        assertEquals(CompanionTurnResult.Spoken(aloud = false), online.lastResult.value)
        assertEquals(onlineTurns.map { it.text }, recordedTexts(onlineTurns))
    }

    @Test
    fun dailyLimitGivesOfflineStepsAfterSixteenRepliesButNotDuringAnEmergency() {
        val endpoint = localGemini()
        var underway: IncidentType? = null
        // The allowance comes from FREE_REPLIES_PER_DAY and is counted under "user-1". The test
        // relies on it being 16, since remaining must reach 0 after sixteen messages.
        val limit = DailyReplyLimit({ DailyReplyLimit.FREE_REPLIES_PER_DAY }, MapStore(), { "user-1" })
        val companion = coordinator(
            DailyLimitedCompanionResponseProvider(
                GeminiCompanionResponseProvider(HttpGeminiTextGenerator(endpoint, GEMINI_EVERYDAY_CHAT_MODELS)),
                limit,
            ) { underway },
        )
        // Each of the sixteen messages gets its reply from the local server and uses up one of the
        // allowed replies.
        runBlocking { repeat(16) { companion.sendMessage("Tell me something nice $it") } }
        assertEquals(0, limit.remaining.value)
        // This seventeenth message is past the limit.
        runBlocking { companion.sendMessage("One more please") }
        // Every line reads as a cry for help, so past the limit the phone's steps answer.
        assertTrue(companion.transcript.value.last().text.startsWith("Get somewhere safe first"))

        // With an incident underway, the Gemini reply is expected again even though remaining is
        // 0.
        underway = IncidentType.FIRE
        runBlocking { companion.sendMessage("What do I do now") }
        assertEquals("Kumusta! I'm right here.", companion.transcript.value.last().text)
    }

    @Test
    fun voiceTurnWithNoSpeechEndsInNoSpeechCaptured() {
        val companion = coordinator(OfflineResponseProvider { null })
        // This runs after the first idle, once listening has begun. A speech timeout error ends
        // the turn with no result.
        onMain({ companion.runOneTurn() }) {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        }
        assertEquals(CompanionTurnResult.NoSpeechCaptured, companion.lastResult.value)
        // Neither the user nor the companion gets a turn.
        assertTrue(companion.transcript.value.isEmpty())
    }

    @Test
    fun typedCryForHelpIsReportedAndUnbackedClaimIsBlocked() {
        // This provider claims help is coming, whatever has actually been sent.
        val claims = object : CompanionResponseProvider {
            override suspend fun respond(history: List<CompanionTurn>, latestUserUtterance: String) =
                "Stay calm. Help is on the way."
        }
        val companion = coordinator(claims)
        runBlocking { companion.sendMessage("Tulong! May sunog!") }
        // The message is expected to be reported once, with type POLICE. The reply is expected to
        // be blocked, so the transcript keeps only the user's words.
        assertEquals(IncidentType.POLICE, reported.single().incidentType)
        assertEquals(CompanionTurnResult.ResponseBlocked, companion.lastResult.value)
        assertEquals(listOf("Tulong! May sunog!"), companion.transcript.value.map { it.text })
    }

    @Test
    fun twoOverlappingUtterancesEachReportTheirOwnEnd() {
        val speech = AndroidSpeechOutput(app)
        // Tells the listener that the output registered that the TTS engine started successfully.
        shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Both speak calls run side by side inside one main-dispatcher coroutine.
        val both = CoroutineScope(Dispatchers.Main).async {
            val first = async { speech.speak("Una") }
            val second = async { speech.speak("Pangalawa") }
            listOf(first.await(), second.await())
        }
        // Moves the main looper's clock forward by 31 seconds and runs everything that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // getCompleted throws if either speak is still waiting. Each utterance must end with its
        // own SPOKEN result.
        assertEquals(listOf(SpeechResult.SPOKEN, SpeechResult.SPOKEN), both.getCompleted())
    }
}
