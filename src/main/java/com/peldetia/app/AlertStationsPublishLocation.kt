package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.location.GeoCoordinates

/** Publishes one location fix to the live-location share [shared], via the repository. */
internal suspend fun alertStationsPublishLocation(
    repository: ResponderLinkRepository,
    shared: String,
    owner: String,
    fix: GeoCoordinates,
) = repository.publishLiveLocation(shared, owner, fix.latitude, fix.longitude)
