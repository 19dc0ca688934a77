/*
 * Publishes a fix's coordinates for the event, doing nothing when no publisher exists.
 */
package com.peldetia.app

import com.peldetia.core.location.GeoCoordinates

internal suspend fun publishFixLocation(episode: EmergencyEpisode, eventId: String, fix: GeoCoordinates) {
    episode.emergencyEventPublisher?.publishLocation(eventId, fix.latitude, fix.longitude)
}
