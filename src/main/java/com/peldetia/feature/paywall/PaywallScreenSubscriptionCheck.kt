/*
 * Marks the paywall state as subscribed and clears any status message when the repository reports
 * a subscription.
 */
package com.peldetia.feature.paywall

import androidx.compose.runtime.MutableState

import com.peldetia.core.billing.EntitlementRepository

internal suspend fun checkSubscription(
    entitlementRepository: EntitlementRepository,
    isSubscribed: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    // Otherwise both states keep their current values.
    if (entitlementRepository.isSubscribed()) {
        isSubscribed.value = true
        statusMessage.value = null
    }
}
