/*
 * Progress of the location step of an emergency: Idle until a fix is asked for, then InProgress,
 * and Succeeded or Unavailable once the attempt ends.
 */
package com.peldetia.core.emergencyengine

enum class LocationFlowState {
    Idle,
    InProgress,
    Succeeded,
    Unavailable,
}
