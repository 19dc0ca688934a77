/*
 * The kind of help an emergency calls for. OTHER stands for any emergency that is none of the
 * four named kinds.
 */
package com.peldetia.core.emergencyengine

enum class IncidentType {
    FIRE,
    POLICE,
    MEDICAL,
    RESCUE,
    OTHER,
}
