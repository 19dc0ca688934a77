/*
 * What the screens may ask of the emergency engine: watch its snapshot, start an emergency from
 * the SOS button, mark the user safe, and try the 911 call again.
 */
package com.peldetia.core.uistate

import com.peldetia.core.emergencyengine.EmergencySnapshot
import kotlinx.coroutines.flow.Flow

interface EmergencyController {
    /** Emits the stored snapshot after every change; null while nothing has been stored. */
    fun observeSnapshot(): Flow<EmergencySnapshot?>

    suspend fun triggerSos(): SosResult

    suspend fun markSafe(): Result<EmergencySnapshot>

    suspend fun retryCall(): Result<EmergencySnapshot>
}
