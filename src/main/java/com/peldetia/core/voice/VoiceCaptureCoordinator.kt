/*
 * Gates speech capture on the microphone permission. It returns either the transcriber's own event
 * stream or a one-event stream carrying a permission failure, and no audio API is touched on the
 * denied path.
 */
package com.peldetia.core.voice

import com.peldetia.core.permissions.PermissionChecker
import com.peldetia.core.permissions.PermissionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Coordinates capture with privacy-by-default permission handling.
 *
 * The coordinator starts capture only when RECORD_AUDIO is currently granted;
 * otherwise it surfaces a typed [PERMISSION_DENIED][TranscriptionFailureReason.PERMISSION_DENIED]
 * failure. It never calls Compose, `Context`, or Activity APIs.
 *
 * This layer never starts, cancels, or suppresses an emergency directly; it
 * only exposes a transcript stream.
 */
class VoiceCaptureCoordinator(
    private val transcriber: SpeechTranscriber,
    private val permissionChecker: PermissionChecker,
) {

    /**
     * Starts capture. If RECORD_AUDIO is not currently granted, emits a typed
     * [PERMISSION_DENIED][TranscriptionFailureReason.PERMISSION_DENIED] failure
     * instead of starting the recognizer. Otherwise delegates to the
     * transcriber's stream.
     */
    fun startListening(): Flow<TranscriptionEvent> {
        // The permission is read once, when startListening is called, not when the returned flow
        // is collected, so a later grant or revoke does not change which flow was returned.
        val state = permissionChecker.currentState("android.permission.RECORD_AUDIO")
        // Only Granted passes, and every other PermissionState takes the failure branch.
        return if (state == PermissionState.Granted) {
            transcriber.startListening()
        } else {
            // flowOf emits this one failure and then completes, so a collector sees exactly one
            // event and the transcriber is never started.
            flowOf(
                TranscriptionEvent.Failure(TranscriptionFailureReason.PERMISSION_DENIED),
            )
        }
    }
}
