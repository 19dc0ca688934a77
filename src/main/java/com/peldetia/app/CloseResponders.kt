/*
 * Shuts down responder links and a location share together, waiting for both calls to finish.
 */
package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Ends a set of responder links and, if [shared] and [owner] are set, that live-location share —
 * both via the repository, in parallel. Does nothing with a null repository. [eventStatus] is the
 * status written to the links.
 */
internal suspend fun closeResponders(
    repository: ResponderLinkRepository?,
    shared: String?,
    owner: String?,
    tokens: List<String>,
    eventStatus: String,
) {
    repository?.let {
        // coroutineScope returns only after both launches finish; a failure in either cancels the
        // other and is rethrown to the caller.
        coroutineScope {
            launch { it.close(tokens, eventStatus) }
            // The links still close when either id is null.
            if (shared != null && owner != null) launch { it.closeLiveLocation(shared, owner) }
        }
    }
}
