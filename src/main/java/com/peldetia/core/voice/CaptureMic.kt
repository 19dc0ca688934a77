package com.peldetia.core.voice

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CompletableDeferred

/** Runs [GeminiLiveVoice.capture] for [live], collecting the turn's audio into [turnAudio]. */
private suspend fun captureMic(
    voice: GeminiLiveVoice,
    live: GeminiLiveVoice.Session,
    micDone: CompletableDeferred<Unit>,
    turnAudio: ByteArrayOutputStream,
) = voice.capture(live, micDone, turnAudio)
