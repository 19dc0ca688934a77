/*
 * Lists the four states the voice orb shows, from idle through speaking.
 */
package com.peldetia.designsystem

/**
 * The states the interactive Voice Orb can present.
 */
enum class PeldetiaVoiceState {
    IDLE,
    LISTENING,
    PROCESSING,
    SPEAKING,
}
