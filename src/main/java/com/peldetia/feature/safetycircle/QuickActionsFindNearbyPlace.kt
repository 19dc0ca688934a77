/*
 * Opens the given place through a suspend callback, then sets or clears the shared no-map-app
 * message.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.MutableState

internal class QuickActionsFindNearbyPlace(
    private val onFindNearby: suspend (NearbyPlace) -> Boolean,
    private val place: NearbyPlace,
    private val noMapAppMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val opened = onFindNearby(place)
        // A false result means no map app opened, so the notice is shown. A true result clears any
        // old notice.
        noMapAppMessage.value = if (opened) null else {
            "This phone has no map app to open, so there is nothing to show you here."
        }
    }
}
