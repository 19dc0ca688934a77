/*
 * Runs the companion's conversation turns and publishes them as state for the chat and voice
 * screens. A typed turn goes to the reply provider, whose streamed text is shown through
 * StreamingReplyText as it lands. A voice turn runs over Gemini Live when there is a live engine
 * and a network, otherwise it hears the person through the speech transcriber and speaks the reply
 * through the speech output. Every reply is checked by ResponseValidator against the emergency
 * snapshot before it joins the transcript; a nearby-services question adds a places card and its
 * note, and words that report an emergency are handed to the emergency reporter.
 */
package com.peldetia.feature.companion

import com.peldetia.core.ai.CompanionResponseProvider
import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.ai.KeywordEmergencyDetector
import com.peldetia.core.ai.NearbyKind
import com.peldetia.core.ai.NearbyPlacesCard
import com.peldetia.core.ai.NearbyRequestDetector
import com.peldetia.core.ai.ResponseValidator
import com.peldetia.core.ai.StreamingReplyText
import com.peldetia.core.ai.ValidatedResponse
import com.peldetia.core.ai.buildLiveSystemInstruction
import com.peldetia.core.ai.nearbyCardNote
import com.peldetia.core.ai.toValidatedSpeechOrNull
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.voice.GeminiLiveVoice
import com.peldetia.core.voice.SpeechOutput
import com.peldetia.core.voice.SpeechResult
import com.peldetia.core.voice.SpeechTranscriber
import com.peldetia.core.voice.TranscriptionEvent
import com.peldetia.core.voice.VoiceEmergencyIntentReporter
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.core.voice.speaker.AlwaysAnswer
import com.peldetia.core.voice.speaker.SpeakerJudge
import com.peldetia.core.voice.speaker.SpeakerVerdict
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The companion's one conversation. Turns are meant to run one after another; the transcript is
 * the whole conversation since [startNewConversation], oldest first.
 */
class EmergencyCompanionCoordinator(
    private val responseProvider: CompanionResponseProvider,
    private val snapshotProvider: EmergencySnapshotProvider,
    private val nearbyLookup: suspend (NearbyKind) -> NearbyPlacesCard,
    private val isOnline: () -> Boolean,
    /** Charges a Gemini Live answer, which bypasses the reply provider, to the daily limit. */
    private val recordReply: () -> Unit,
    private val speakerJudge: () -> SpeakerJudge?,
    /** Null when no Gemini endpoint is configured. */
    private val liveVoice: GeminiLiveVoice?,
    private val transcriber: SpeechTranscriber,
    private val speechOutput: SpeechOutput,
    private val reporter: VoiceEmergencyIntentReporter,
) {
    private val _phase = MutableStateFlow(VoicePipelinePhase.IDLE)
    val phase: StateFlow<VoicePipelinePhase> = _phase.asStateFlow()

    private val _transcript = MutableStateFlow<List<CompanionTurn>>(emptyList())
    val transcript: StateFlow<List<CompanionTurn>> = _transcript.asStateFlow()

    private val _lastResult = MutableStateFlow<CompanionTurnResult?>(null)
    val lastResult: StateFlow<CompanionTurnResult?> = _lastResult.asStateFlow()

    /** The validated part of a reply still arriving; null between replies. */
    private val _liveReply = MutableStateFlow<String?>(null)
    val liveReply: StateFlow<String?> = _liveReply.asStateFlow()

    /** What the current voice turn has heard so far; null before it hears anything. */
    private val _heardSoFar = MutableStateFlow<String?>(null)
    val heardSoFar: StateFlow<String?> = _heardSoFar.asStateFlow()

    private val _lastSpeaker = MutableStateFlow<SpeakerVerdict?>(null)
    val lastSpeaker: StateFlow<SpeakerVerdict?> = _lastSpeaker.asStateFlow()

    /** A typed message from the conversations screen. */
    suspend fun sendMessage(text: String) = runOneTurnWithText(text)

    /** Opens a just-started conversation with [text], when there is any. */
    suspend fun start(text: String) {
        if (text.isNotBlank()) runOneTurnWithText(text)
    }

    /** One typed turn: the reply is shown, not spoken. */
    suspend fun runOneTurnWithText(text: String) {
        val utterance = text.trim()
        if (utterance.isEmpty()) return
        // The result is published before the phase drops to IDLE, so screens that react to the
        // phase already read this turn's result.
        try {
            _lastResult.value = answer(utterance, aloud = false)
        } finally {
            _liveReply.value = null
            _phase.value = VoicePipelinePhase.IDLE
        }
    }

    /** One spoken turn: listen, answer, speak. */
    suspend fun runOneTurn() {
        _lastResult.value = null
        _heardSoFar.value = null
        try {
            val live = liveVoice
            _lastResult.value = if (live != null && isOnline()) liveTurn(live) else spokenTurn()
        } finally {
            _liveReply.value = null
            _phase.value = VoicePipelinePhase.IDLE
        }
    }

    /** Drops the open Gemini Live socket; the next voice turn connects anew. */
    fun endLiveSession() {
        liveVoice?.close()
    }

    /** Forgets the conversation so the next turn starts a new one. */
    fun startNewConversation() {
        _transcript.value = emptyList()
        _lastResult.value = null
        _liveReply.value = null
        _heardSoFar.value = null
    }

    /** Adds [note] to the conversation as the person's own words, without asking for a reply. */
    suspend fun saveMemoryNote(note: String) {
        val text = note.trim()
        if (text.isNotEmpty()) _transcript.update { it + CompanionTurn(CompanionTurn.Speaker.USER, text) }
    }

    /**
     * Gemini Live answers in its own voice. Live failing before anything was heard falls back to
     * the on-phone turn.
     */
    private suspend fun liveTurn(live: GeminiLiveVoice): CompanionTurnResult {
        val snapshot = snapshotProvider.currentSnapshot()
        val inEmergency = snapshot.state in IN_PROGRESS
        val result = try {
            live.runTurn(
                systemInstruction = buildLiveSystemInstruction(inEmergency),
                history = _transcript.value.map { (it.speaker == CompanionTurn.Speaker.USER) to it.text },
                onPhase = { _phase.value = it },
                onHeard = { _heardSoFar.value = it },
                // The spoken reply is checked as its transcript grows; a blocked claim cuts it.
                allowed = { said ->
                    _liveReply.value = StreamingReplyText.visible(said, snapshot)
                    ResponseValidator.validate(said, snapshot) !is ValidatedResponse.Blocked
                },
                judge = speakerJudge(),
                answerWhoever = AlwaysAnswer::matches,
                onSpeaker = { _lastSpeaker.value = it },
                onHearing = { _heardSoFar.value = it },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: GeminiLiveVoice.Unavailable) {
            return spokenTurn()
        }
        return when (result) {
            is GeminiLiveVoice.TurnResult.Answered -> {
                heard(result.heard)
                if (result.cutShort) {
                    CompanionTurnResult.ResponseBlocked
                } else {
                    _transcript.update { it + CompanionTurn(CompanionTurn.Speaker.PELDETIA, result.said) }
                    // Replies during an emergency are not counted, as with typed replies.
                    if (!inEmergency) recordReply()
                    CompanionTurnResult.Spoken(aloud = result.aloud)
                }
            }
            // Heard, but Live gave no answer: the reply provider answers and the phone speaks it.
            is GeminiLiveVoice.TurnResult.HeardOnly -> answer(result.heard, aloud = true)
            // Somebody else spoke, so nothing was heard from the owner.
            is GeminiLiveVoice.TurnResult.NotOwner, GeminiLiveVoice.TurnResult.NoSpeech ->
                CompanionTurnResult.NoSpeechCaptured
        }
    }

    /** Hears one utterance through the transcriber, then answers it aloud. */
    private suspend fun spokenTurn(): CompanionTurnResult {
        _phase.value = VoicePipelinePhase.LISTENING
        var final: String? = null
        transcriber.startListening().collect { event ->
            if (event is TranscriptionEvent.Success) {
                _heardSoFar.value = event.text
                if (event.isFinal) final = event.text
            }
        }
        val utterance = final?.trim().orEmpty()
        if (utterance.isEmpty()) return CompanionTurnResult.NoSpeechCaptured
        return answer(utterance, aloud = true)
    }

    /**
     * Adds the person's [utterance], gets the reply (with a places card for a nearby question),
     * checks it and adds it, speaking it when [aloud].
     */
    private suspend fun answer(utterance: String, aloud: Boolean): CompanionTurnResult {
        val history = _transcript.value
        heard(utterance)
        _phase.value = VoicePipelinePhase.PROCESSING
        val card = NearbyRequestDetector.detect(utterance)?.let { kind ->
            try {
                nearbyLookup(kind)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // No card when the lookup fails; the reply then goes without a note.
                null
            }
        }
        val snapshot = snapshotProvider.currentSnapshot()
        val reply = responseProvider.respondStreaming(history, utterance, card?.let { nearbyCardNote(it.kind) }) { partial ->
            _liveReply.value = StreamingReplyText.visible(partial, snapshot)
        }
        val checked = ResponseValidator.validate(reply, snapshot).toValidatedSpeechOrNull()
            ?: return CompanionTurnResult.ResponseBlocked
        _transcript.update { it + CompanionTurn(CompanionTurn.Speaker.PELDETIA, checked, card) }
        if (!aloud) return CompanionTurnResult.Spoken(aloud = false)
        _phase.value = VoicePipelinePhase.SPEAKING
        return CompanionTurnResult.Spoken(aloud = speechOutput.speak(checked) == SpeechResult.SPOKEN)
    }

    /** Adds what the person said and reports it when it names an emergency ("tulong"). */
    private suspend fun heard(utterance: String) {
        if (utterance.isBlank()) return
        _transcript.update { it + CompanionTurn(CompanionTurn.Speaker.USER, utterance) }
        KeywordEmergencyDetector.detect(utterance)?.let { reporter.reportVoiceIntent(it) }
    }

    private companion object {
        /** The states of an emergency already running (the navigation's EMERGENCY_IN_PROGRESS). */
        val IN_PROGRESS = setOf(
            EmergencyState.EMERGENCY_DETECTED,
            EmergencyState.EMERGENCY_CONFIRMED,
            EmergencyState.EMERGENCY_ACTIVE,
        )
    }
}
