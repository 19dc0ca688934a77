/*
 * The tone a piece of emergency status is shown in; the screens turn it into colors.
 */
package com.peldetia.core.uistate

enum class PresentationTone {
    NEUTRAL,
    PENDING,
    IN_PROGRESS,
    SUCCESS,
    FAILURE,
    EMERGENCY,
}
