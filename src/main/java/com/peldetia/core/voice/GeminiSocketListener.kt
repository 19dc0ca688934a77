/*
 * Bridges OkHttp WebSocket callbacks to a Gemini Live session: frames are parsed as JSON,
 * setupComplete completes ready, and every other message goes to the session's incoming channel.
 * Failure or close fails ready with Unavailable and completes the session's closed signal.
 */
package com.peldetia.core.voice

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

private class GeminiSocketListener(
    private val ready: CompletableDeferred<Unit>,
    private val opened: Ref.ObjectRef<GeminiLiveVoice.Session?>,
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
        ready.completeExceptionally(GeminiLiveVoice.Unavailable("Gemini Live connection failed (${response?.code})", t))
        opened.element?.closed?.complete(Unit)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ready.completeExceptionally(GeminiLiveVoice.Unavailable("Gemini Live closed: $code $reason"))
        opened.element?.closed?.complete(Unit)
    }
}
