/*
 * Effect body that detects the end of a voice turn from the active flag. It must run on each
 * change of active so that the true-then-false transition is seen. Runs while active only set
 * sawActive, and nothing happens until one was seen.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class VoiceTurnFinishEffect(
    private val active: State<Boolean>,
    private val sawActive: MutableState<Boolean>,
    private val requested: MutableState<Boolean>,
    private val finishedOne: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A turn counts as finished once it was seen active and then became inactive.
        when {
            active.value -> {
                sawActive.value = true
            }
            sawActive.value -> {
                sawActive.value = false
                // Clearing requested re-arms any start logic latched on it, and finishedOne stays
                // true once set.
                requested.value = false
                finishedOne.value = true
            }
        }
    }
}
