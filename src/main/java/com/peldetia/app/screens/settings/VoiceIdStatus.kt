package com.peldetia.app.screens.settings

/** Where the optional "recognize my voice" gate stands, for the Settings row to show. */
sealed interface VoiceIdStatus {
    /** The voice helper is not on this phone yet. */
    data object NotSetUp : VoiceIdStatus

    /** Voice helper here, no voice taught yet. */
    data object ReadyToTeach : VoiceIdStatus

    /** The voiceprint is on this phone. */
    data object KnowsYourVoice : VoiceIdStatus

    /** Download progress of the voice helper, in MB. */
    data class Downloading(val downloadedMb: Int, val totalMb: Int) : VoiceIdStatus
}
