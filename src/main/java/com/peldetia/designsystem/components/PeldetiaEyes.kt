package com.peldetia.designsystem.components

/**
 * The spirit's eye openness: three named resting states rather than a float.
 */
enum class PeldetiaEyes {
    /** Fully open. */
    Open,
    /** Half-lidded. */
    Half,
    /** Closed. */
    Closed,
}
