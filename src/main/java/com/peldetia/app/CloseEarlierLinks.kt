/*
 * Starts cleanup coroutines in the caller's scope and returns without waiting for them: one clears
 * the earlier links' routes, and one ends each live location.
 */
package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLink
import com.peldetia.core.backend.responder.ResponderLinkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes what the earlier links left behind, as best-effort background work:
 * their routes, and each distinct live location they shared.
 */
internal suspend fun closeEarlierLinks(
    scope: CoroutineScope,
    earlier: List<ResponderLink>,
    repository: ResponderLinkRepository,
    ownerDeviceToken: String,
) {
    scope.launch { closeEarlierResponders(repository, earlier) }
    // The set drops null and repeated tokens, so a location that several links share is closed
    // only once.
    for (locationToken in earlier.mapNotNull { it.locationToken }.toSet()) {
        scope.launch { closeLiveLocation(repository, locationToken, ownerDeviceToken) }
    }
}
