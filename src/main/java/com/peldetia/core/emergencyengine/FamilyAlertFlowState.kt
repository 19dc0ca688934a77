/*
 * Progress of the alert to the family circle: Idle until the alert starts, InProgress while it is
 * sent, then Succeeded or DeliveryFailed.
 */
package com.peldetia.core.emergencyengine

enum class FamilyAlertFlowState {
    Idle,
    InProgress,
    Succeeded,
    DeliveryFailed,
}
