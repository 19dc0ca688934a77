/*
 * Builds the emergency SMS body from an incident type, an optional first name and the live
 * location link. The coordinates are added only when both are present.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.IncidentType

/**
 * The SMS text sent to a station: what the emergency is, who needs help, the
 * coordinates when both [latitude] and [longitude] are known, and the live
 * location [link].
 */
fun stationLinkText(
    incident: IncidentType?,
    firstName: String?,
    link: String,
    latitude: Double? = null,
    longitude: Double? = null,
): String {
    // A null or unlisted incident falls back to plain help.
    val need = when (incident) {
        IncidentType.FIRE -> "a fire"
        IncidentType.POLICE -> "police help"
        IncidentType.MEDICAL -> "medical help"
        IncidentType.RESCUE -> "rescue"
        else -> "help"
    }
    val who = firstName ?: "Someone"
    // FIRE reads as a report: a null name with FIRE gives "Someone is reporting a fire."
    val verb = if (incident == IncidentType.FIRE) "is reporting" else "needs"
    // The coordinates spelled out, for when the link does not open.
    val where = if (latitude != null && longitude != null) {
        " At ${coordinate(latitude)},${coordinate(longitude)}."
    } else ""
    return "EMERGENCY, automatic text from the Harbor app. " +
        "$who $verb $need.$where Please call back this number. " +
        "Live location: $link"
}
