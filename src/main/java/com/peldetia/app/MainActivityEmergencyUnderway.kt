/*
 * Reads the current emergency snapshot once and reports its incident type only while the state is
 * in progress, falling back to OTHER when the episode's type is unset.
 */
package com.peldetia.app

import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.emergencyengine.IncidentType
import kotlinx.coroutines.flow.first

/** The incident type of an emergency underway (OTHER when it is not known), or null when none is. */
internal suspend fun emergencyIncidentType(
    emergencyController: DefaultEmergencyController,
    incidentType: EpisodeIncidentType,
): IncidentType? {
    val snapshot = emergencyController.observeSnapshot().first()
    return if (snapshot?.state in EMERGENCY_IN_PROGRESS) incidentType.current ?: IncidentType.OTHER else null
}
