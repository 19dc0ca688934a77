/*
 * Suspends until the words value reaches 1 over a fixed 500 ms tween.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// The words fade in.
private suspend fun wordsIn(words: Animatable<Float, AnimationVector1D>) {
    words.animateTo(1f, tween(500))
}
