/*
 * Builds the fixed English messages the app sends for the user. One wording is for emergency
 * services, and the others (emergency, location, safe, false alarm) are for a named personal
 * contact. Every message that knows the position embeds it through mapsLink, which formats both
 * coordinates through coordinate. The contact messages share one greeting rule: a null or blank
 * name drops the greeting entirely.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.IncidentType
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Texto automático para contactos de servicio: motivo según el tipo de incidente
 * y, si se conoce, la ubicación como enlace de mapa.
 */
fun emergencyTextFor(incidentType: IncidentType?, latitude: Double?, longitude: Double?): String {
    // A null incident type falls back to the same generic reason as OTHER, so a reason is always
    // present.
    val reason = when (incidentType) {
        IncidentType.FIRE -> "There is a fire and I need help."
        IncidentType.POLICE -> "I need police assistance."
        IncidentType.MEDICAL -> "I need medical help."
        IncidentType.RESCUE -> "I am trapped and need rescue."
        IncidentType.OTHER, null -> "I need help."
    }
    // The location is added only when both coordinates are known; otherwise the reason runs
    // straight into the call-back request.
    val location = if (latitude != null && longitude != null) {
        " My location: ${mapsLink(latitude, longitude)}"
    } else ""
    return "EMERGENCY, automatic text from the Peldetia app. $reason$location Please call back this number."
}

/**
 * Each coordinate is rounded to five decimals, so 40.4167754 becomes 40.41678 while 2.5 stays 2.5.
 */
fun mapsLink(latitude: Double, longitude: Double): String =
    "https://maps.google.com/?q=${coordinate(latitude)},${coordinate(longitude)}"

/** Coordenada redondeada a 5 decimales, sin ceros finales ni notación científica. */
fun coordinate(value: Double): String =
    BigDecimal.valueOf(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Texto de un solo toque para el menú del perfil de contacto: la ubicación actual
 * del usuario como enlace de mapa.
 */
fun locationTextForContact(name: String?, latitude: Double, longitude: Double): String {
    // A null or blank name yields no greeting, so the text starts directly with the location
    // sentence.
    val greeting = if (name.isNullOrBlank()) "" else "$name here. "
    return "${greeting}I have my location now. I am here: ${mapsLink(latitude, longitude)} Sent by Peldetia."
}

/**
 * "Estoy a salvo" para un contacto concreto, con su nombre. Si el llamador pasa
 * palabras propias, van ENTRE el saludo y el cierre.
 */
fun safeTextForContact(name: String?, ownWords: String? = null): String {
    val greeting = if (name.isNullOrBlank()) "" else "$name here. "
    // Blank own words add nothing; otherwise a period is appended unless they already end in ".",
    // "!" or "?", so "On my way" becomes "On my way. " before the fixed closing.
    val body = ownWords?.trim()?.takeIf { it.isNotEmpty() }?.let { words ->
        if (words.last() in ".!?") "$words " else "$words. "
    }.orEmpty()
    return "${greeting}${body}I'm safe now. The emergency is over. Sent by Peldetia."
}

/**
 * "Falsa alarma" para un contacto concreto: avisa de que el SOS se pulsó por error.
 */
fun falseAlarmTextForContact(name: String?): String {
    val greeting = if (name.isNullOrBlank()) "" else "$name here. "
    return "${greeting}Sorry, I pressed SOS by mistake. I'm OK and there is no emergency. Sent by Peldetia."
}

/**
 * Texto de EMERGENCIA para un contacto HUMANO concreto. A diferencia de
 * [emergencyTextFor] (lenguaje de servicios), saluda con el nombre del usuario
 * y avisa de que se abrió el marcador del 911.
 */
fun emergencyTextForContact(
    name: String?,
    incidentType: IncidentType?,
    latitude: Double?,
    longitude: Double?,
): String {
    val greeting = if (name.isNullOrBlank()) "" else "$name here. "
    val what = when (incidentType) {
        IncidentType.FIRE -> "There is a fire."
        IncidentType.POLICE -> "I need the police."
        IncidentType.MEDICAL -> "I need medical help."
        IncidentType.RESCUE -> "I am trapped and need help."
        IncidentType.OTHER -> ""
        null -> ""
    }
    // Unlike emergencyTextFor, a missing coordinate is stated explicitly instead of leaving the
    // location out silently.
    val location = if (latitude != null && longitude != null) {
        " I am here: ${mapsLink(latitude, longitude)}"
    } else {
        " I could not get my location."
    }
    // Sin motivo queda un espacio doble, que se colapsa.
    return ("${greeting}This is an emergency, I may be in danger. $what$location " +
        "Peldetia opened the 911 dialer on my phone. Sent by Peldetia.")
        .replace("  ", " ")
}
