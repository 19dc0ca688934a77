/*
 * Closes a stale earlier event through the responder tracker on behalf of its owner, best-effort.
 */
package com.peldetia.app

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun EmergencyEpisode.closeStaleEarlier(staleEventId: String, ownerUserId: String) {
    // Bounded to 4 seconds; a failure to close is ignored.
    withTimeoutOrNull(4_000) { runCatching { responderTracker.closeEarlier(staleEventId, ownerUserId) } }
}
