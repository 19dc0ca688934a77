/*
 * How the companion's last turn ended, for the voice screens that decide where to go next.
 */
package com.peldetia.feature.companion

sealed interface CompanionTurnResult {
    /** A reply was given; [aloud] is true when it was actually heard, not only shown. */
    data class Spoken(val aloud: Boolean) : CompanionTurnResult

    /** The reply made a claim the emergency snapshot does not back, so it was held back. */
    data object ResponseBlocked : CompanionTurnResult

    /** The turn ended without any speech from the person. */
    data object NoSpeechCaptured : CompanionTurnResult
}
