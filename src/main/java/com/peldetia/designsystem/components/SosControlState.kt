/*
 * Enumerates the three interaction states of the SOS button; no transitions are defined here.
 */
package com.peldetia.designsystem.components

/**
 * SOS button interaction state: Idle / Pressed / Activating.
 */
enum class SosControlState {
    Idle,
    Pressed,
    Activating,
}
