/*
 * The outcome of an SOS trigger: a new emergency was activated, or one was already in progress
 * and is left as it is. Both carry the engine's state after the trigger.
 */
package com.peldetia.core.uistate

import com.peldetia.core.emergencyengine.EmergencyState

sealed interface SosResult {
    data class Activated(val state: EmergencyState) : SosResult

    data class AlreadyInProgress(val state: EmergencyState) : SosResult
}
