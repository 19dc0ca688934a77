/*
 * Fixed status lines the app speaks aloud about the emergency pipeline, each carrying the text the
 * speech engine reads.
 */
package com.peldetia.core.voice

/**
 * A status the voice layer announces. [spokenText] is what text-to-speech says.
 */
enum class EmergencyStatusMessage(val spokenText: String) {
    /** The wake phrase was heard but the voice AI could not make sense of what followed. */
    VOICE_AI_UNAVAILABLE(
        "I heard you, but I can't understand requests right now. If you need help, press SOS or call 911.",
    ),
}
