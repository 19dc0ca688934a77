package com.peldetia.app

import com.peldetia.core.backend.responder.NewResponderLink
import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.location.GeoCoordinates

/**
 * Inserts one responder link for [station] via the repository. A missing [incident] is stored as
 * [IncidentType.OTHER]; a missing [fix] leaves the initial coordinates empty.
 */
internal suspend fun alertStationsCreateLink(
    repository: ResponderLinkRepository,
    token: String,
    currentEvent: String,
    owner: String,
    tracker: ResponderTracker,
    station: StationToAlert,
    incident: IncidentType?,
    fix: GeoCoordinates?,
) = repository.create(
    NewResponderLink(
        token = token,
        eventId = currentEvent,
        ownerId = owner,
        ownerFirstName = tracker.ownerFirstName,
        stationName = station.name,
        stationKind = station.kind,
        incidentType = (incident ?: IncidentType.OTHER).name,
        latitude = fix?.latitude,
        longitude = fix?.longitude,
        locationToken = tracker.locationToken,
    ),
)
