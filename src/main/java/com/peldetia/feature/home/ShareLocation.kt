/*
 * Meant to be called from a coroutine; it keeps no state of its own and only writes the two
 * MutableStates it is given.
 */
package com.peldetia.feature.home

import androidx.compose.runtime.MutableState

// The share-location flow of HomeScreen. Runs the suspend sender, then ends
// sharing and sets a failure note when it returned false or threw.
internal suspend fun shareLocation(
    onShareLocation: suspend () -> Boolean,
    sharing: MutableState<Boolean>,
    shareNote: MutableState<String?>,
) {
    // runCatching turns any throw from the sender into false, so the sharing flag is cleared in
    // every case.
    val sent = runCatching { onShareLocation() }.getOrDefault(false)
    sharing.value = false
    if (!sent) {
        shareNote.value = "I couldn't get your location. Turn location on and try again."
    }
}
