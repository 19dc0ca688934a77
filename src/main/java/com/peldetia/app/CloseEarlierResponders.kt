/*
 * Closes already fetched responder links by their tokens, all with one fixed status.
 */
package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLink
import com.peldetia.core.backend.responder.ResponderLinkRepository

/** Closes the responder links in [earlier], marking them "CLOSED". */
internal suspend fun closeEarlierResponders(
    repository: ResponderLinkRepository,
    earlier: List<ResponderLink>,
) {
    // An empty list still makes one close call.
    repository.close(
        tokens = earlier.map { it.token },
        eventStatus = "CLOSED",
    )
}
