/*
 * The main state of the emergency engine. IDLE is the state before anything was detected; the
 * three EMERGENCY_* states make up an emergency in progress, and the last three end it.
 */
package com.peldetia.core.emergencyengine

enum class EmergencyState {
    IDLE,
    EMERGENCY_DETECTED,
    EMERGENCY_CONFIRMED,
    EMERGENCY_ACTIVE,
    USER_MARKED_SAFE,
    EMERGENCY_RESOLVED,
    CLOSED,
}
