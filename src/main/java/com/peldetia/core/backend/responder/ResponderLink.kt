package com.peldetia.core.backend.responder

/** Live responder state. */
data class ResponderLink(
    val token: String,
    val locationToken: String? = null,
    val stationName: String,
    val stationKind: String,
    val status: String,
    val responderLatitude: Double?,
    val responderLongitude: Double?,
    val responderAtMillis: Long?,
)
