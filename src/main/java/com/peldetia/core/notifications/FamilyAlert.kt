/*
 * Holds one alert's event id, optional owner name and receipt time in epoch milliseconds.
 */
package com.peldetia.core.notifications

data class FamilyAlert(
    val eventId: String,
    val ownerName: String?,
    val receivedAtEpochMillis: Long,
)
