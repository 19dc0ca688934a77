/*
 * Lists the pipeline stages in the order of an activation. VoiceActivationCoordinator sets only
 * IDLE, LISTENING and PROCESSING.
 */
package com.peldetia.core.voice

/**
 * Represents the current stage of the voice activation pipeline. This is an
 * observable state only — the pipeline layer never triggers UI itself; capture
 * and playback layers read [VoiceActivationCoordinator.phase] to render it.
 */
enum class VoicePipelinePhase {
    IDLE,
    LISTENING,
    PROCESSING,
    SPEAKING,
}
