/*
 * Runs spoken turns over a Gemini Live WebSocket. runTurn gets a Session from openSession, which
 * reuses the open socket or connects, waits for setupComplete and seeds history. It then launches
 * capture, which streams 16 kHz mic chunks up as realtimeInput frames and updates inputLevel.
 * Meanwhile it polls the session's incoming channel every 500 ms, building both transcripts and
 * feeding decoded reply audio into a per-turn Player. The first sign of an answer stops the mic
 * and may hold playback until a speaker verdict arrives. The single session field is read and
 * replaced without locking, so turns are meant to run one after another, and close() drops the
 * socket.
 */
package com.peldetia.core.voice

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import android.util.Log
import com.peldetia.core.ai.GeminiEndpoint
import com.peldetia.core.voice.speaker.SpeakerJudge
import com.peldetia.core.voice.speaker.SpeakerVerdict
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice turns over a Gemini Live WebSocket: 16 kHz mic PCM goes up,
 * 24 kHz PCM comes back, with input and output transcripts in the same
 * stream. The socket is kept open across turns as long as the system
 * instruction stays the same.
 */
class GeminiLiveVoice(
    private val endpoint: GeminiEndpoint,
    private val models: List<String> = DEFAULT_MODELS,
    private val voiceName: String = DEFAULT_VOICE,
    /** Supplies the mic audio; null = this engine records with its own AudioRecord. */
    private val pcmSource: PcmSource? = null,
) {
    /**
     * Builds a direct endpoint from the key; when GeminiEndpoint.direct yields null, construction
     * throws IllegalArgumentException before any client or socket exists.
     */
    constructor(
        apiKey: String,
        models: List<String> = DEFAULT_MODELS,
        voiceName: String = DEFAULT_VOICE,
        pcmSource: PcmSource? = null,
    ) : this(GeminiEndpoint.direct(apiKey) ?: throw IllegalArgumentException("No Gemini key"), models, voiceName, pcmSource)

    /**
     * One client serves every connect. It pings the open socket every 20 seconds while a session
     * sits idle between turns.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * The live session that openSession reuses; it is set only after connect and seed both
     * succeed, and closeSession clears it.
     */
    private var session: Session? = null

    /** Level (0..1) of the outgoing mic stream. */
    private val _inputLevel = MutableStateFlow(0f)
    /**
     * Written by send for each outgoing chunk and reset to 0 whenever the mic stops or the turn
     * ends.
     */
    val inputLevel: StateFlow<Float> = _inputLevel.asStateFlow()


    /** One reusable Live WebSocket and its incoming frames. */
    private class Session(val socket: WebSocket, val instruction: String) {
        /** Server frames, in arrival order. */
        val incoming: Channel<JSONObject> = Channel(Channel.UNLIMITED)
        /** Completes when the socket closes or fails. */
        val closed: CompletableDeferred<Unit> = CompletableDeferred()
        /** Set on goAway: the session is closed once the current turn ends. */
        @Volatile var expiring = false
    }

    /**
     * Bridges OkHttp WebSocket callbacks to a Gemini Live session: frames are parsed as JSON,
     * setupComplete completes ready, and every other message goes to the session's incoming
     * channel. Failure or close fails ready with Unavailable and completes the session's closed
     * signal.
     */
    private class GeminiSocketListener(
        private val ready: CompletableDeferred<Unit>,
        private val opened: Ref.ObjectRef<Session?>,
    ) : WebSocketListener() {

        override fun onMessage(webSocket: WebSocket, text: String) = deliver(text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = deliver(bytes.utf8())

        private fun deliver(raw: String) {
            // Frames that aren't valid JSON are dropped without notice.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
            // Messages that arrive while opened is still null are discarded, and trySend never
            // suspends the OkHttp callback thread.
            if (json.has("setupComplete")) ready.complete(Unit) else opened.element?.incoming?.trySend(json)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            ready.completeExceptionally(Unavailable("Gemini Live connection failed (${response?.code})", t))
            opened.element?.closed?.complete(Unit)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            ready.completeExceptionally(Unavailable("Gemini Live closed: $code $reason"))
            opened.element?.closed?.complete(Unit)
        }
    }

    /**
     * Runs one spoken turn. [onPhase] reports the pipeline phase,
     * [onHearing] the growing input transcript and [onHeard] the final
     * one. [allowed] is checked against the accumulated output transcript;
     * once it refuses, playback stops. When [judge] is given and
     * [answerWhoever] does not exempt the heard text, the captured audio
     * is checked by the judge before any reply plays; an OTHER verdict
     * mutes the turn and ends it as [TurnResult.NotOwner].
     */
    @Suppress("LongMethod")
    suspend fun runTurn(
        systemInstruction: String,
        /** Prior turns `(user, text)`, oldest first. */
        history: List<Pair<Boolean, String>>,
        onPhase: (VoicePipelinePhase) -> Unit,
        onHeard: (String) -> Unit,
        allowed: (String) -> Boolean,
        judge: SpeakerJudge? = null,
        answerWhoever: (String) -> Boolean = { false },
        onSpeaker: (SpeakerVerdict) -> Unit = {},
        onHearing: (String) -> Unit = {},
    ): TurnResult = coroutineScope {
        // Runs before the try, so a connect failure propagates as Unavailable without the
        // HeardOnly fallback below.
        val live = openSession(systemInstruction, history)
        val heardSoFar = StringBuilder()
        val saidSoFar = StringBuilder()
        // Flips once, in userFinished, marking the switch from listening to answering.
        var userDone = false
        // Set when the allowed gate refuses; it is never reset within the turn.
        var cutShort = false
        // A fresh AudioTrack-backed player for each turn, released in the finally block.
        val player = Player()
        val micDone = CompletableDeferred<Unit>()
        // Copy of the captured mic audio for the speaker judge.
        val judgePcm: ByteArrayOutputStream? = judge?.let { ByteArrayOutputStream() }
        // Written by the judge coroutine and read when the turn result is chosen.
        var notOwner = false
        // Keeps SPEAKING from being reported more than once per turn.
        var announced = false

        onPhase(VoicePipelinePhase.LISTENING)
        // The job is a child of this coroutineScope, so the turn can't return while it runs;
        // userFinished and the finally block cancel it.
        val mic = launch(Dispatchers.IO) { captureMic(live, micDone, judgePcm) }

        // While playback is held, writes only buffer and started stays false, so SPEAKING waits
        // for releaseHold or drain.
        fun announceSpeaking() {
            if (!announced && player.started) {
                announced = true
                onPhase(VoicePipelinePhase.SPEAKING)
            }
        }

        // Fires once, at the first sign of the model answering: stops the
        // mic, reports what was heard and starts the speaker check.
        fun userFinished() {
            if (userDone) return
            userDone = true
            // No more mic audio is uploaded once the model starts answering.
            mic.cancel()
            _inputLevel.value = 0f
            onPhase(VoicePipelinePhase.PROCESSING)
            val heard = heardSoFar.toString().trim()
            if (heard.isNotEmpty()) onHeard(heard)
            // The check is skipped when there is no judge or when answerWhoever accepts the heard
            // text.
            if (judge != null && judgePcm != null && !answerWhoever(heard)) {
                // Audio is held until the verdict lands.
                player.hold()
                // Snapshot under the same lock that keepChunk uses, because capture may still be
                // writing on IO until the cancellation takes effect.
                val pcm = synchronized(judgePcm) { judgePcm.toByteArray() }
                launch {
                    // A judge that takes longer than 600 ms yields null here, which counts as
                    // UNSURE.
                    val verdict = withTimeoutOrNull(JUDGE_DEADLINE_MILLIS) {
                        judgeSpeaker(pcm, judge)
                    } ?: SpeakerVerdict.UNSURE
                    onSpeaker(verdict)
                    // Only OTHER mutes the turn; every other verdict, UNSURE included, releases
                    // the held audio.
                    if (verdict == SpeakerVerdict.OTHER) {
                        notOwner = true
                        player.stopNow()
                    } else {
                        player.releaseHold()
                        announceSpeaking()
                    }
                }
            }
        }

        try {
            // The listen window is measured from this fixed start.
            val start = System.currentTimeMillis()
            var lastActivity = start
            // A 500 ms poll wakes the loop even when no frames arrive, so the timeouts and socket
            // closure are still checked.
            var frame = withTimeoutOrNull(500L) { receiveMessage(live) }
            while (true) {
                val now = System.currentTimeMillis()
                // Frames already queued are handled first; the failure is raised only when the
                // socket is closed and a poll comes back empty.
                if (live.closed.isCompleted && frame == null) {
                    throw Unavailable("Gemini Live closed the connection")
                }
                // Until anything is heard the listen window applies; after
                // that, the answer window counts from the last activity.
                val timedOut = if (!userDone && heardSoFar.isBlank()) {
                    // For example, with nothing heard 20 s after start, the loop breaks and the
                    // turn ends as NoSpeech. Once anything is heard, 15 s without activity ends it
                    // instead.
                    now - start > LISTEN_TIMEOUT_MILLIS
                } else {
                    now - lastActivity > ANSWER_TIMEOUT_MILLIS
                }
                if (timedOut) {
                    // Returns at once when no hold is pending; otherwise it waits so that notOwner
                    // is settled before the result is chosen.
                    player.awaitVerdict()
                    break
                }
                val msg = frame
                if (msg != null) {
                    // A server error object becomes Unavailable, which the catch below turns into
                    // either HeardOnly or a rethrow.
                    msg.optJSONObject("error")?.let { throw Unavailable("Gemini Live error: ${it.optString("message")}") }
                    // An expiring session is closed in the finally block, and openSession won't
                    // reuse it.
                    if (msg.has("goAway")) live.expiring = true
                    val content = msg.optJSONObject("serverContent")
                    if (content != null) {
                        val input = content.optJSONObject("inputTranscription")
                        if (input != null) {
                            val text = input.optString("text")
                            if (text.isNotBlank()) {
                                // Input transcript fragments are appended without separators. Only
                                // non-blank fragments extend the activity window.
                                heardSoFar.append(text)
                                onHearing(heardSoFar.toString().trim())
                                lastActivity = now
                            }
                        }
                        val output = content.optJSONObject("outputTranscription")
                        if (output != null) {
                            val text = output.optString("text")
                            // Any output transcription, even empty text, counts as activity and
                            // ends the user's part of the turn.
                            lastActivity = now
                            userFinished()
                            saidSoFar.append(text)
                            // Gate on the accumulated transcript; once cut,
                            // the turn stays muted.
                            if (!cutShort && !allowed(saidSoFar.toString())) {
                                cutShort = true
                                player.stopNow()
                            }
                        }
                        // A frame without modelTurn yields an empty array, so the loop below does
                        // nothing.
                        val parts = content.optJSONObject("modelTurn")?.optJSONArray("parts") ?: JSONArray()
                        for (i in 0 until parts.length()) {
                            val inline = parts.getJSONObject(i).optJSONObject("inlineData") ?: continue
                            // Non-PCM parts are skipped entirely and don't count as activity.
                            if (!inline.optString("mimeType").startsWith("audio/pcm")) continue
                            lastActivity = now
                            userFinished()
                            // After the gate cuts the reply, audio parts still extend the activity
                            // window but are no longer played.
                            if (cutShort) continue
                            val pcm = Base64.decode(inline.getString("data"), Base64.DEFAULT)
                            player.write(pcm)
                            announceSpeaking()
                        }
                        // Once the server reports an interruption, playback ends for the rest of
                        // the turn, since stopNow is permanent.
                        if (content.optBoolean("interrupted")) player.stopNow()
                        // A turnComplete that arrives before anything was heard or said is
                        // skipped, and listening continues.
                        if (content.optBoolean("turnComplete") &&
                            (userDone || heardSoFar.isNotBlank() || saidSoFar.isNotEmpty())
                        ) {
                            userFinished()
                            player.awaitVerdict()
                            // Returns from coroutineScope; the finally block still runs after the
                            // result is built.
                            return@coroutineScope if (notOwner) {
                                closeSession()
                                TurnResult.NotOwner(heardSoFar.toString().trim())
                            } else {
                                finish(player, heardSoFar, saidSoFar, cutShort) { announceSpeaking() }
                            }
                        }
                    }
                }
                frame = withTimeoutOrNull(500L) { receiveMessage(live) }
            }
            // Reached only through the timeout break.
            if (notOwner) {
                // The socket may still carry the muted turn's audio.
                closeSession()
                TurnResult.NotOwner(heardSoFar.toString().trim())
            } else if (userDone && saidSoFar.isNotEmpty()) {
                finish(player, heardSoFar, saidSoFar, cutShort) { announceSpeaking() }
            } else if (heardSoFar.isNotBlank()) {
                // Reports the heard text and stops the mic if that hasn't happened yet; any judge
                // it starts is awaited by the scope before returning.
                userFinished()
                TurnResult.HeardOnly(heardSoFar.toString().trim())
            } else {
                TurnResult.NoSpeech
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation of the turn is never turned into a result.
            throw e
        } catch (e: Unavailable) {
            // Dropping the failed socket makes the next turn reconnect.
            closeSession()
            // A failure after the user finished speaking keeps what was heard.
            if (userDone && heardSoFar.isNotBlank() && saidSoFar.isEmpty()) {
                TurnResult.HeardOnly(heardSoFar.toString().trim())
            } else throw e
        } finally {
            // Runs on every exit path: stops the mic if it still runs, frees the AudioTrack and
            // closes a session the server asked to end.
            mic.cancel()
            _inputLevel.value = 0f
            player.release()
            if (live.expiring) closeSession()
        }
    }

    /**
     * Closes the socket with normal close code 1000 and forgets it; the next runTurn connects
     * anew.
     */
    fun close() = closeSession()

    /**
     * Lets the buffered reply play out, then reports the turn as answered.
     * [announceSpeaking] runs if playback started.
     */
    private suspend fun finish(
        player: Player,
        heardBuffer: CharSequence,
        saidBuffer: CharSequence,
        cutShort: Boolean,
        announceSpeaking: () -> Unit,
    ): TurnResult {
        // Suspends until playback reaches the written frames, playback is stopped, or the deadline
        // passes.
        player.drain(announceSpeaking)
        return TurnResult.Answered(
            heard = heardBuffer.toString().trim(),
            said = saidBuffer.toString().trim(),
            cutShort = cutShort,
            aloud = player.started,
        )
    }

    /**
     * Reuses the open session for the same system instruction, or closes
     * it and connects anew, trying each model in turn.
     */
    private suspend fun openSession(instruction: String, history: List<Pair<Boolean, String>>): Session {
        // Reuse needs the exact same instruction text, an open socket and no goAway. History is
        // not resent on reuse; seed runs only after a fresh connect.
        session?.let {
            if (it.instruction == instruction && !it.closed.isCompleted && !it.expiring) return it
        }
        // Any old session is closed before connecting again.
        closeSession()
        // Headers are resolved off the caller's dispatcher.
        val headers = try {
            // A header failure is wrapped as Unavailable and no model is tried.
            withContext(Dispatchers.IO) { endpoint.headers() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw Unavailable("Gemini Live can't be reached: ${e.message}", e)
        }
        var lastError: Exception? = null
        // Models are tried in order, and the first one to finish setup wins. Each attempt can take
        // up to the 6 s setup wait, after a connect timeout of up to 6 s.
        for (model in models) {
            try {
                val opened = connect(model, instruction, headers)
                seed(opened, history)
                session = opened
                return opened
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Gemini Live model $model unavailable: ${e.message}")
            }
        }
        // An empty models list leaves lastError null, so this exception then has no cause.
        throw Unavailable("No Gemini Live model answered", lastError)
    }

    private suspend fun connect(model: String, instruction: String, headers: Map<String, String>): Session {
        // The model name goes only in the setup message; the URL is the same for every model.
        val builder = Request.Builder().url(endpoint.liveUrl)
        // Blank header values are left out.
        headers.forEach { (key, value) -> if (value.isNotBlank()) builder.header(key, value) }
        val request = builder.build()
        // Lets the listener reach the Session that is created only after newWebSocket returns.
        // Frames arriving before it is set skip the channel, though setupComplete still completes
        // the handshake because that check comes first.
        val holder = Ref.ObjectRef<Session?>()
        val handshake = CompletableDeferred<Unit>()
        val socket = client.newWebSocket(request, GeminiSocketListener(handshake, holder))
        val entry = Session(socket, instruction).also { holder.element = it }
        // Requests audio replies in the configured voice, carries the system instruction, and
        // turns on input and output transcription with empty objects.
        val setup = JSONObject()
            .put(
                "setup",
                JSONObject()
                    .put("model", "models/$model")
                    .put(
                        "generationConfig",
                        JSONObject()
                            .put("responseModalities", JSONArray().put("AUDIO"))
                            .put(
                                "speechConfig",
                                JSONObject()
                                    .put("voiceConfig", JSONObject().put("prebuiltVoiceConfig", JSONObject().put("voiceName", voiceName))),
                            ),
                    )
                    .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", instruction))))
                    .put("inputAudioTranscription", JSONObject())
                    .put("outputAudioTranscription", JSONObject()),
            )
            .toString()
        socket.send(setup)
        // Waits at most 6 s for setupComplete; a socket failure in that time rethrows the
        // failure's throwable.
        val setupOk = try {
            withTimeoutOrNull(SETUP_TIMEOUT_MILLIS) { awaitReady(handshake) }
        } catch (e: CancellationException) {
            socket.cancel()
            throw e
        }
        if (setupOk == null) {
            // The socket is cancelled rather than closed gracefully, so no close handshake is
            // awaited.
            socket.cancel()
            throw Unavailable("Gemini Live setup timed out")
        }
        return entry
    }

    /**
     * Sends the most recent turns of [history] as context, without asking
     * the model to answer them.
     */
    private fun seed(session: Session, history: List<Pair<Boolean, String>>) {
        if (history.isEmpty()) return
        val turns = JSONArray()
        // Only the last 20 entries are sent, oldest first; the Boolean picks the user or model
        // role.
        for ((user, text) in history.takeLast(MAX_SEEDED_TURNS)) {
            turns.put(
                JSONObject()
                    .put("role", if (user) "user" else "model")
                    .put("parts", JSONArray().put(JSONObject().put("text", text))),
            )
        }
        // With turnComplete false, the turns are context only and do not prompt a reply.
        session.socket.send(
            JSONObject()
                .put("clientContent", JSONObject().put("turns", turns).put("turnComplete", false))
                .toString(),
        )
    }

    private fun closeSession() {
        // Sends normal closure code 1000; does nothing when no session is open.
        session?.socket?.close(1000, "done")
        session = null
    }

    /**
     * Streams mic audio to [live] as 16 kHz mono PCM16, from [pcmSource]
     * or from an own AudioRecord with echo cancelling and noise
     * suppression where available. A bounded copy goes to [keep].
     * [done] completes when capturing ends.
     */
    @SuppressLint("MissingPermission")
    private suspend fun capture(
        live: Session,
        done: CompletableDeferred<Unit>,
        keep: ByteArrayOutputStream? = null,
    ) {
        // With an external source, stream suspends until the source ends or the mic job is
        // cancelled; the finally block then resets the level and completes done.
        pcmSource?.let { source ->
            try {
                source.stream { pcm, length ->
                    keepChunk(keep, pcm, length)
                    send(live, pcm, length)
                }
            } finally {
                _inputLevel.value = 0f
                done.complete(Unit)
            }
            return
        }
        // The recorder buffer is at least four chunks: 4 × 3,200 = 12,800 bytes, or 400 ms.
        val min = AudioRecord.getMinBufferSize(IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            IN_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, CHUNK_BYTES * 4),
        )
        // When the recorder fails to initialize, done completes and nothing is ever sent, so the
        // turn can only end by timeout or from server frames.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            done.complete(Unit)
            return
        }
        // Both effects are bound to the recorder's audio session; create may return null, which
        // leaves that effect off.
        val aec = if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { setEnabled(true) }
        } else {
            null
        }
        val ns = if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(recorder.audioSessionId)?.apply { setEnabled(true) }
        } else {
            null
        }
        val buffer = ByteArray(CHUNK_BYTES)
        try {
            recorder.startRecording()
            // Cancellation is seen only between reads, so a blocking read of about 100 ms finishes
            // first.
            while (coroutineContext.isActive) {
                val read = recorder.read(buffer, 0, buffer.size)
                // Zero and negative error codes from read are skipped, and the loop reads again.
                if (read <= 0) continue
                keepChunk(keep, buffer, read)
                send(live, buffer, read)
            }
        } finally {
            // Errors from stop are ignored so that the effects and the recorder are still
            // released.
            runCatching { recorder.stop() }
            aec?.release()
            ns?.release()
            recorder.release()
            _inputLevel.value = 0f
            done.complete(Unit)
        }
    }

    /** Runs [capture] for [live], collecting the turn's audio into [turnAudio]. */
    private suspend fun captureMic(
        live: Session,
        micDone: CompletableDeferred<Unit>,
        turnAudio: ByteArrayOutputStream?,
    ) = capture(live, micDone, turnAudio)

    /** Waits until the socket listener has seen Gemini Live's `setupComplete` message. */
    private suspend fun awaitReady(ready: CompletableDeferred<Unit>) = ready.await()

    /** Suspends until the session's incoming channel yields the next JSON message. */
    private suspend fun receiveMessage(live: Session): JSONObject = live.incoming.receive()

    /**
     * Converts little-endian 16-bit PCM to samples and judges the speaker; fails closed to
     * [SpeakerVerdict.UNSURE] when the judge fails to run.
     */
    private suspend fun judgeSpeaker(pcm: ByteArray, judge: SpeakerJudge): SpeakerVerdict {
        // The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x34, 0xFF give
        // 0xFF34 = -204; an odd trailing byte is ignored.
        val samples = ShortArray(pcm.size / 2) { i ->
            ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort()
        }
        return runCatching { judge.judge(samples) }.getOrDefault(SpeakerVerdict.UNSURE)
    }

    /**
     * The copy is capped at 480,000 bytes, or 150 chunks of 3,200. A chunk that would cross the
     * cap is dropped, as are all later ones, so the judge hears at most the first 15 s.
     */
    private fun keepChunk(keep: ByteArrayOutputStream?, pcm: ByteArray, length: Int) {
        if (keep == null) return
        synchronized(keep) {
            if (keep.size() + length <= MAX_JUDGED_BYTES) keep.write(pcm, 0, length)
        }
    }

    private fun send(live: Session, pcm: ByteArray, length: Int) {
        _inputLevel.value = levelOf(pcm, length)
        // NO_WRAP keeps line breaks out of the JSON string, and the Base64 alphabet holds no quote
        // or backslash, so the template stays valid JSON.
        val data = Base64.encodeToString(pcm, 0, length, Base64.NO_WRAP)
        live.socket.send("""{"realtimeInput":{"audio":{"data":"$data","mimeType":"audio/pcm;rate=16000"}}}""")
    }

    /** RMS level of a little-endian PCM16 chunk, mapped from -50..-10 dBFS onto 0..1. */
    private fun levelOf(pcm: ByteArray, length: Int): Float {
        var sum = 0.0
        var i = 0
        while (i + 1 < length) {
            // Assembles a little-endian sample; the sign-extended high byte and toShort keep
            // negative samples negative.
            val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            val v = s.toShort().toDouble()
            sum += v * v
            i += 2
        }
        // An odd trailing byte is ignored, and the divisor is at least 1 so an empty chunk gives
        // 0.
        val rms = sqrt(sum / maxOf(length / 2, 1)) / 32768.0
        // The 1e-6 floor turns silence into -120 dBFS instead of minus infinity.
        val db = 20 * log10(maxOf(rms, 1e-6))
        // For example, an RMS of 0.01 gives -40 dB and a level of 0.25, while 0.1 gives -20 dB and
        // 0.75; anything below -50 dB clamps to 0.
        return ((db + 50) / 40).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Streaming PCM player that starts only once [PLAYBACK_LEAD_MILLIS] of
     * audio is buffered. [hold] keeps everything buffered until
     * [releaseHold] or [stopNow]; [stopNow] ends playback for good.
     */
    private class Player {
        /**
         * True from the first track.play(); it feeds announceSpeaking and Answered.aloud.
         */
        var started = false
            private set
        /**
         * Volatile because drain reads it in its wait loop without the lock.
         */
        @Volatile private var stopped = false
        /**
         * Counts mono 16-bit frames handed to the track, which drain compares with the playback
         * head.
         */
        private var writtenFrames = 0L
        private var held = false
        private var pendingBytes = 0
        private val pending = ArrayDeque<ByteArray>()
        // Already complete when not held; re-armed by hold(), completed by
        // releaseHold() or stopNow().
        @Volatile private var verdict: CompletableDeferred<Unit> = CompletableDeferred(Unit)
        /**
         * The buffer is at least 24,000 bytes, which is 0.5 s at 24 kHz mono 16-bit (48,000 bytes
         * per second).
         */
        private val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(OUT_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), OUT_RATE))
            .build()

        /** Buffer every incoming part until [releaseHold] or [stopNow]. */
        @Synchronized
        fun hold() {
            // Re-arms the verdict, so awaitVerdict suspends until releaseHold or stopNow.
            held = true
            verdict = CompletableDeferred()
        }

        /** Ends the hold and starts playback if the lead is already buffered. */
        @Synchronized
        fun releaseHold() {
            held = false
            verdict.complete(Unit)
            // The lead is 24,000 × 2 × 700 / 1,000 = 33,600 bytes; below it, audio waits for more
            // writes or for drain.
            if (!stopped && !started && pendingBytes >= OUT_RATE * 2 * PLAYBACK_LEAD_MILLIS / 1000) {
                started = true
                track.play()
                flushPending()
            }
        }

        /** Suspends until no hold is pending. */
        suspend fun awaitVerdict() = verdict.await()

        @Synchronized
        fun write(pcm: ByteArray) {
            // After stopNow, every later write is discarded.
            if (stopped) return
            pending.addLast(pcm)
            pendingBytes += pcm.size
            // Queues the chunk while held or below the lead; once started, each write is flushed
            // immediately.
            if (!started && (held || pendingBytes < OUT_RATE * 2 * PLAYBACK_LEAD_MILLIS / 1000)) return
            if (!started) {
                started = true
                track.play()
            }
            flushPending()
        }

        /**
         * Callers hold the player's lock. Chunks go to the track in arrival order, and the loop
         * stops as soon as stopped is set.
         */
        private fun flushPending() {
            while (pending.isNotEmpty() && !stopped) {
                val chunk = pending.removeFirst()
                pendingBytes -= chunk.size
                track.write(chunk, 0, chunk.size, AudioTrack.WRITE_NON_BLOCKING)
                // Two bytes per mono 16-bit frame.
                writtenFrames += chunk.size / 2
            }
        }

        @Synchronized
        fun stopNow() {
            // Stopping is permanent for this player. Completing verdict wakes any awaitVerdict
            // caller, and pause plus flush discards audio already queued in the track; errors from
            // either are ignored.
            stopped = true
            held = false
            verdict.complete(Unit)
            pending.clear()
            pendingBytes = 0
            runCatching {
                track.pause()
                track.flush()
            }
        }

        /**
         * Plays out whatever is buffered, even below the lead, and waits
         * until the playback head reaches the written frames, bounded by
         * their duration plus two seconds.
         */
        suspend fun drain(onStarted: () -> Unit = {}) {
            // runTurn awaits the verdict before calling finish, so no hold is pending here.
            // Buffered audio plays even below the lead.
            synchronized(this) {
                if (stopped) return
                if (!started && pending.isNotEmpty()) {
                    started = true
                    track.play()
                }
                flushPending()
            }
            if (started) onStarted()
            if (!started) return
            withContext(Dispatchers.IO) {
                // For example, 48,000 written frames give 2,000 ms of audio plus 2,000 ms of
                // slack, a 4 s bound.
                val deadline = System.currentTimeMillis() + writtenFrames * 1000 / OUT_RATE + 2000
                // Polls the playback head every 50 ms on IO and ends early if stopNow runs.
                while (!stopped && track.playbackHeadPosition < writtenFrames && System.currentTimeMillis() < deadline) {
                    delay(50)
                }
            }
        }

        /**
         * Errors from stopping are ignored so that release always runs; runTurn calls this for
         * every turn.
         */
        fun release() {
            runCatching { track.stop() }
            track.release()
        }
    }

    /**
     * How a turn ended. [Answered] carries both transcripts; [cutShort]
     * means playback was stopped by the output gate.
     * [NoSpeech] means nothing was heard.
     */
    sealed interface TurnResult {
        /** [aloud] = playback actually started. */
        data class Answered(val heard: String, val said: String, val cutShort: Boolean, val aloud: Boolean) : TurnResult
        /**
         * The turn ended, by timeout, with no input transcript.
         */
        data object NoSpeech : TurnResult
        /** The user's speech was heard but no answer followed. */
        data class HeardOnly(val heard: String) : TurnResult
        /** The speaker judge found another speaker; the turn was muted. */
        data class NotOwner(val heard: String) : TurnResult
    }

    /** A transport-level failure of the Live connection. */
    class Unavailable(message: String, cause: Throwable? = null) : Exception(message, cause)

    companion object {
        private const val TAG = "GeminiLiveVoice"
        /**
         * Mic sample rate, matching the rate in each outgoing mimeType.
         */
        private const val IN_RATE = 16000
        /**
         * Sample rate of the reply audio that the player expects.
         */
        private const val OUT_RATE = 24000
        // 100 ms at 16 kHz mono 16-bit.
        private const val CHUNK_BYTES = 3200
        /**
         * How much reply audio must be buffered before playback begins.
         */
        private const val PLAYBACK_LEAD_MILLIS = 700
        // 15 s at 16 kHz mono 16-bit.
        private const val MAX_JUDGED_BYTES = 480_000
        // Bounded wait for the speaker verdict; on timeout it counts as UNSURE.
        private const val JUDGE_DEADLINE_MILLIS = 600L

        /**
         * Used for both the socket connect timeout and, in milliseconds, the setup handshake.
         */
        private const val CONNECT_TIMEOUT_SECONDS = 6L
        private const val SETUP_TIMEOUT_MILLIS = 6_000L
        /**
         * The listen window applies until anything is heard; the answer window counts from the
         * last activity.
         */
        private const val LISTEN_TIMEOUT_MILLIS = 20_000L
        private const val ANSWER_TIMEOUT_MILLIS = 15_000L
        /**
         * Cap on history entries sent by seed.
         */
        private const val MAX_SEEDED_TURNS = 20
        /**
         * Tried in this order by openSession until one completes setup.
         */
        val DEFAULT_MODELS = listOf(
            "gemini-3.1-flash-live-preview",
            "gemini-3.8-live",
        )
        /**
         * Sent as the prebuilt voice in speechConfig.
         */
        const val DEFAULT_VOICE = "Aoede"
    }

    /**
     * Supplies 16 kHz mono PCM16 mic audio in place of the built-in
     * recorder. [emit] receives a buffer and the number of valid bytes in
     * it; the buffer is only read during the call.
     */
    interface PcmSource {
        /**
         * emit runs synchronously: keepChunk copies the bytes and send encodes them before it
         * returns, so the source may reuse its buffer. stream should return when the source ends,
         * and it is cancelled along with the mic job.
         */
        suspend fun stream(emit: (pcm: ByteArray, length: Int) -> Unit)
    }
}
