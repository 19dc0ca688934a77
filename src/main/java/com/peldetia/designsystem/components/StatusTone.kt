/*
 * Names the four tones a state surface can show, without attaching any colours.
 */
package com.peldetia.designsystem.components

/**
 * Tone of a state surface.
 */
enum class StatusTone {
    Neutral,
    Pending,
    Success,
    Failure,
}
