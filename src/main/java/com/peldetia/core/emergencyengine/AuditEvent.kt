/*
 * One entry of the engine's audit trail: which call was made, the main state before and after it,
 * whether the engine accepted it, and when.
 */
package com.peldetia.core.emergencyengine

data class AuditEvent(
    val action: String,
    val from: EmergencyState,
    val to: EmergencyState,
    val accepted: Boolean,
    val atEpochMillis: Long,
)
