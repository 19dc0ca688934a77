/*
 * Whether the emergency companion is taking part in the current emergency.
 */
package com.peldetia.core.emergencyengine

enum class EmergencyCompanionState {
    Idle,
    Active,
}
