/*
 * The kinds of incident the design system has an icon for.
 */
package com.peldetia.designsystem

/** Keys of [PeldetiaIcons.incidentType]. */
enum class PeldetiaIncidentType { MEDICAL, POLICE, FIRE }
