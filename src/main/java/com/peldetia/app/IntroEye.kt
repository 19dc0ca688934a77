/*
 * Lists the three positions the intro eye can rest in.
 */
package com.peldetia.app

/**
 * Where the intro eye rests.
 */
internal enum class IntroEye {
    Open,
    Half,
    Winked,
}
