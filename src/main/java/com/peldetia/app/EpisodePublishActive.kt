/*
 * Holds the fields of one emergency event and, when invoked, publishes the event as active through
 * the publisher, returning its Result as is.
 */
package com.peldetia.app

import com.peldetia.core.backend.emergency.EmergencyEventPublisher

internal class EpisodePublishActive(
    private val publisher: EmergencyEventPublisher,
    private val eventId: String,
    private val userId: String,
    private val incidentType: String,
    private val startedAt: Long,
    private val ownerName: String?,
) {
    /**
     * Each call publishes again with the same stored values, so repeated calls repeat the publish.
     */
    suspend operator fun invoke(): Result<Unit> =
        publisher.publishActive(
            eventId = eventId,
            userId = userId,
            incidentType = incidentType,
            createdAtEpochMillis = startedAt,
            ownerName = ownerName,
        )
}
