/*
 * Two-state outcome, SPOKEN or UNAVAILABLE, carrying no further failure detail.
 */
package com.peldetia.core.voice

enum class SpeechResult {
    SPOKEN,
    UNAVAILABLE,
}
