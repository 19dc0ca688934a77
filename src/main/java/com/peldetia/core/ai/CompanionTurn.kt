/*
 * Holds one conversation turn: who spoke, what was said, and optional nearby-place findings.
 */
package com.peldetia.core.ai

data class CompanionTurn(
    val speaker: Speaker,
    val text: String,
    /** Nearby-place findings attached to this turn, if any. */
    val places: NearbyPlacesCard? = null,
) {
    enum class Speaker {
        USER,
        PELDETIA,
    }
}
