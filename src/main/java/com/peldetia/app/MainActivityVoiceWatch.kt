/*
 * Runs the voice activation listener again and again, gating each session on the mic permission,
 * the manual-turn flag and the wake-phrase setting, checked in that order. Each gate polls or
 * suspends on its flow and then jumps back to the top, so every gate is checked again before a
 * session starts. Each session is one VoiceSessionController run.
 */
package com.peldetia.app

import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.voice.TimingSpeechOutput
import com.peldetia.core.voice.VoiceActivationCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/**
 * Permission state is polled, not observed, at this period.
 */
private const val PERMISSION_POLL_MS = 3000L
private const val RESTART_BACKOFF_MS = 300L

/**
 * Keeps the voice listener running while the scope is active, unless the user has turned the wake
 * phrase off.
 *
 * Without the mic permission it checks again every few seconds. While a manual voice turn is in
 * progress it waits for that turn to end, and while the wake phrase is disabled it waits for it to
 * be enabled again.
 */
internal suspend fun CoroutineScope.watchVoiceActivation(
    permissionChecker: AndroidPermissionChecker,
    manualVoiceTurn: MutableStateFlow<Boolean>,
    settings: PeldetiaSettings,
    voiceActivationCoordinator: VoiceActivationCoordinator,
    aiUnavailableNotice: MutableStateFlow<Boolean>,
    timedSpeechOutput: TimingSpeechOutput,
) {
    while (isActive) {
        if (permissionChecker.currentState("android.permission.RECORD_AUDIO") != PermissionState.Granted) {
            delay(PERMISSION_POLL_MS)
            continue
        }
        if (manualVoiceTurn.value) {
            // Suspends until the flag turns false; the permission is then checked again, since it
            // may have changed meanwhile.
            manualVoiceTurn.first { !it }
            continue
        }
        if (!settings.wakePhraseEnabled.value) {
            settings.wakePhraseEnabled.first { it }
            continue
        }
        // One listening session; returns when it ends.
        coroutineScope {
            VoiceSessionController(voiceActivationCoordinator, aiUnavailableNotice, timedSpeechOutput, manualVoiceTurn)
                .run(this)
        }
        // Short pause so a session that ends at once does not spin this loop hot.
        delay(RESTART_BACKOFF_MS)
    }
}
