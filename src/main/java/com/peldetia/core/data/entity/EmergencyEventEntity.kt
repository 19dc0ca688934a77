/*
 * Records one emergency incident, and resolvedAtEpochMillis is null when no resolution time is
 * set.
 */
package com.peldetia.core.data.entity

data class EmergencyEventEntity(
    val id: String,
    val userId: String,
    val incidentType: String,
    val status: String,
    val createdAtEpochMillis: Long,
    val resolvedAtEpochMillis: Long?,
)
