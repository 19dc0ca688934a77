package com.peldetia.app

/**
 * A flower on the intro screen: its position, size, and whether it bears a berry.
 */
internal class IntroFlower(
    val x: Int,
    val y: Int,
    val size: Int,
    val berry: Boolean,
)
