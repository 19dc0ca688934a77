/*
 * A pure mapping from the current notification list to the next family-alert state, with null
 * meaning the outcome is still open.
 */
package com.peldetia.app.navigation

import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.notifications.NotificationDeliveryState
import com.peldetia.core.notifications.NotificationEventState

/**
 * Turns notification delivery facts into the family-alert UI state: any confirmed
 * notification means succeeded, all failed means delivery failed, and anything else
 * (including no notifications) keeps waiting.
 */
internal fun familyAlertStateFor(
    notifications: List<NotificationEventState>,
): FamilyAlertFlowState? =
    when {
        // Checked first, so one confirmed notification among failures still counts as succeeded.
        notifications.any { it.status == NotificationDeliveryState.CONFIRMED } ->
            FamilyAlertFlowState.Succeeded
        // Without the isEmpty check, an empty list would fall through to DeliveryFailed, because
        // the else arm assumes every notification failed.
        notifications.isEmpty() ||
            notifications.any { it.status != NotificationDeliveryState.FAILED } -> null
        else -> FamilyAlertFlowState.DeliveryFailed
    }
