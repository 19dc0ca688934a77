package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.location.GeoCoordinates

/**
 * One best-effort position update; the result goes back to the caller.
 */
internal suspend fun publishFix(
    repository: ResponderLinkRepository,
    token: String,
    ownerDeviceToken: String,
    point: GeoCoordinates,
): Result<Unit> =
    repository.publishLiveLocation(token, ownerDeviceToken, point.latitude, point.longitude)
