package com.peldetia.feature.companion

import com.peldetia.core.emergencyengine.EmergencySnapshot

/** Source of a fresh [EmergencySnapshot]. */
interface EmergencySnapshotProvider {
    /** Collect a fresh snapshot. */
    suspend fun currentSnapshot(): EmergencySnapshot
}
