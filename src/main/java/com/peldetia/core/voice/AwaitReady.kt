package com.peldetia.core.voice

import kotlinx.coroutines.CompletableDeferred

/** Waits until the socket listener has seen Gemini Live's `setupComplete` message. */
private suspend fun awaitReady(ready: CompletableDeferred<Unit>) = ready.await()
