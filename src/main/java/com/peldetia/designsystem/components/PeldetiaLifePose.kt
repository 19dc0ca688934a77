/*
 * Holds one immutable pose value per frame. Still has every offset at zero, open eyes and a closed
 * mouth.
 */
package com.peldetia.designsystem.components

/**
 * Her body for one instant of stillness or ambient life: breathing and sway
 * offsets plus eye and mouth state.
 */
data class PeldetiaLifePose(
    val breath: Float = 0f,
    /** Head micro-sway in degrees. */
    val headTiltDeg: Float = 0f,
    /** Hair tilt in degrees. */
    val hairTiltDeg: Float = 0f,
    /** Forward lean. */
    val lean: Float = 0f,
    /** Vertical bob offset. */
    val bob: Float = 0f,
    val eyes: PeldetiaEyes = PeldetiaEyes.Open,
    val mouth: PeldetiaMouth = PeldetiaMouth.Closed,
) {
    companion object {
        /**
         * Still is the initial state and the pose used when liveliness resolves to Still.
         */
        val Still = PeldetiaLifePose()
    }
}
