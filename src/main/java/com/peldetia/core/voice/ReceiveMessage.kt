/*
 * Suspends until the session's incoming channel yields the next JSON message.
 */
package com.peldetia.core.voice

import org.json.JSONObject

private suspend fun receiveMessage(live: GeminiLiveVoice.Session): JSONObject = live.incoming.receive()
