/*
 * Carries everything the repository's create call needs to open a responder link for an event.
 */
package com.peldetia.core.backend.responder

/**
 * Position and live-location token may be absent when the link is made.
 */
data class NewResponderLink(
    val token: String,
    val eventId: String,
    val ownerId: String,
    val ownerFirstName: String?,
    val stationName: String,
    val stationKind: String,
    val incidentType: String,
    val latitude: Double?,
    val longitude: Double?,
    val locationToken: String? = null,
)
