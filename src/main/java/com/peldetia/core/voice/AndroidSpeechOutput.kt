/*
 * Speaks emergency messages and free text aloud through Android's text-to-speech engine and
 * reports whether each utterance finished. The engine's asynchronous init callback completes a
 * deferred flag, and every speak call first waits on that flag with a time limit. Each call then
 * picks Filipino and a preferred voice, installs a progress listener and suspends until the engine
 * reports done or error. The same listener forwards per-word callbacks into a buffered flow for
 * observers.
 */
package com.peldetia.core.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Speaks through Android's text-to-speech engine, preferring Filipino
 * and a feminine voice when the engine has them.
 *
 * `suspend fun speak` returns when the utterance FINISHES (or fails or
 * times out), not when it is queued.
 *
 * [spokenWords] is a tap on the engine's per-word callback
 * (`onRangeStart`).
 */
class AndroidSpeechOutput(context: Context) : SpeechOutput {

    /**
     * Completed once by the engine's init callback: true on success, false otherwise.
     */
    private val ready = CompletableDeferred<Boolean>()

    internal val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready.complete(status == TextToSpeech.SUCCESS)
    }

    /**
     * tryEmit on this flow never suspends; with 16 slots and DROP_OLDEST, a slow collector loses
     * the oldest word ticks.
     */
    private val words = MutableSharedFlow<Unit>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** One emission per word the engine is about to speak. */
    val spokenWords: SharedFlow<Unit> = words

    /** Waiting speak calls, keyed by their utterance id. */
    private val pending = ConcurrentHashMap<String, CancellableContinuation<SpeechResult>>()

    private fun finish(id: String?, result: SpeechResult) {
        val cont = id?.let { pending.remove(it) } ?: return
        if (cont.isActive) cont.resume(result)
    }

    override suspend fun speak(message: EmergencyStatusMessage): SpeechResult =
        speakText(message.spokenText)

    override suspend fun speak(speech: String): SpeechResult = speakText(speech)

    private suspend fun speakText(text: String): SpeechResult {
        // Both a timeout (null) and a failed init (false) fail the `!= true` test, so either
        // returns UNAVAILABLE.
        if (withTimeoutOrNull(ENGINE_READY_TIMEOUT_MILLIS) { ready.await() } != true) {
            return SpeechResult.UNAVAILABLE
        }

        // Filipino when the engine supports it; otherwise keep the engine's language.
        val filipino = Locale.forLanguageTag("fil-PH")
        // Codes of LANG_AVAILABLE and above mean the language is usable; the negative codes mean
        // it is missing or unsupported, so the current language stays.
        if (tts.isLanguageAvailable(filipino) >= TextToSpeech.LANG_AVAILABLE) {
            tts.language = filipino
        }

        // Runs after the language step, so a matched voice replaces the voice picked for that
        // language.
        feminineVoice()?.let { tts.voice = it }

        // Speak and suspend until the engine reports the utterance done or failed.
        // The per-word tap rides the engine's onRangeStart callback.
        val utteranceId = UUID.randomUUID().toString()
        // If neither onDone nor onError arrives within 30 seconds, the coroutine is cancelled and
        // the call returns UNAVAILABLE.
        return withTimeoutOrNull(UTTERANCE_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { cont ->
                pending[utteranceId] = cont
                cont.invokeOnCancellation { pending.remove(utteranceId) }
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}

                    override fun onDone(id: String?) {
                        // Only the call waiting on this id is resumed, and only by the first callback.
                        finish(id, SpeechResult.SPOKEN)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) {
                        finish(id, SpeechResult.UNAVAILABLE)
                    }

                    override fun onError(id: String?, errorCode: Int) {
                        finish(id, SpeechResult.UNAVAILABLE)
                    }

                    override fun onRangeStart(
                        id: String?,
                        start: Int,
                        end: Int,
                        frame: Int,
                    ) {
                        // Each word start adds one Unit; the range offsets are not passed on.
                        words.tryEmit(Unit)
                    }
                })
                // QUEUE_ADD places this utterance after any still queued, so the wait also covers
                // the earlier ones.
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
            }
        } ?: SpeechResult.UNAVAILABLE
    }

    /**
     * Picks the first installed voice whose name matches a prefix in
     * [FEMININE_VOICES], in list order, preferring voices that need no
     * network connection.
     */
    private fun feminineVoice(): Voice? {
        // If reading the voice list throws, it counts as an empty list.
        val voices = runCatching { tts.voices }.getOrNull().orEmpty()
            .filterNot { it.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) }
        // Example: with no voice starting with fil-ph-x-cfc but two starting with fil-ph-x-fic,
        // one of them is chosen. Because false sorts before true, the on-device one wins.
        return FEMININE_VOICES.firstNotNullOfOrNull { prefix ->
            voices.filter { it.name.startsWith(prefix) }
                .minByOrNull { it.isNetworkConnectionRequired } // prefer on-device
        }
    }

    /**
     * stop drops the current and queued utterances before shutdown releases the engine.
     */
    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }

    private companion object {
        /** The engine initializes asynchronously; a stuck init must not hang a request. */
        const val ENGINE_READY_TIMEOUT_MILLIS = 10_000L

        /** Hard per-utterance cap in case the engine never calls back. */
        const val UTTERANCE_TIMEOUT_MILLIS = 30_000L

        /** Name prefixes of preferred feminine voices, best first. */
        private val FEMININE_VOICES = listOf(
            "fil-ph-x-cfc",
            "fil-ph-x-fic",
            "en-us-x-sfg",
            "en-us-x-tpf",
            "en-us-x-iog",
        )
    }
}
