/*
 * Models the stages of loading one alert's details; FamilyAlertCardState takes the owner's name
 * from a Found view, and AlertDetailsPanel gives these values to StatusPanel.
 */
package com.peldetia.feature.family

import com.peldetia.core.data.family.FamilyEmergencyView

/** Detail state for one alert: [Loading], the [FamilyEmergencyView] on [Found], [NotYours],
 * or [Unavailable]. */
sealed interface FamilyAlertDetails {
    data object Loading : FamilyAlertDetails
    data class Found(val view: FamilyEmergencyView) : FamilyAlertDetails
    data object NotYours : FamilyAlertDetails
    data object Unavailable : FamilyAlertDetails
}
