package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository

/** Reserves the live-location share [shared] for [owner], via the repository. */
internal suspend fun alertStationsReserveLocation(
    repository: ResponderLinkRepository,
    shared: String,
    owner: String,
) = repository.reserveLiveLocation(shared, owner)
