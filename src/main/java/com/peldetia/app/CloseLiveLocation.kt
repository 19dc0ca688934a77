/*
 * Asks the repository to end sharing of one live location, identified by its token and the owner's
 * device.
 */
package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository

/**
 * Best-effort close of a shared live location. The result is ignored.
 */
internal suspend fun closeLiveLocation(
    repository: ResponderLinkRepository,
    token: String,
    ownerDeviceToken: String,
) {
    repository.closeLiveLocation(token, ownerDeviceToken)
}
