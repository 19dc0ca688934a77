package com.peldetia.designsystem.components

/** The graceful-degradation cases Peldetia acknowledges explicitly. */
public enum class DegradedReason {
    /** Gemini is unavailable. */
    GEMINI_UNAVAILABLE,

    /** The device location signal is unavailable. */
    LOCATION_UNAVAILABLE,
}
