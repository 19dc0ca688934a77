/*
 * Runs the location share, clears the busy flag whatever the outcome, and sets a note only on
 * failure.
 */
package com.peldetia.feature.home

import androidx.compose.runtime.MutableState

// "Share my location": ask for the location, clear the busy flag, and show a note when it fails.
private suspend fun quickActionsShareLocation(onShareLocation: suspend () -> Boolean, sharing: MutableState<Boolean>, shareNote: MutableState<String>) {
    // A thrown exception counts as false, the same as a failed share.
    val ok = runCatching { onShareLocation() }.getOrDefault(false)
    sharing.value = false
    if (!ok) shareNote.value = "I couldn't get your location. Turn location on and try again."
}
