/*
 * Where the emergency engine's audit trail is kept: entries are appended one at a time under an
 * emergency event id, each with its place in the trail.
 */
package com.peldetia.core.backend.audit

import com.peldetia.core.emergencyengine.AuditEvent

interface AuditLogRepository {
    suspend fun append(emergencyEventId: String, index: Int, entry: AuditEvent): Result<Unit>
}
