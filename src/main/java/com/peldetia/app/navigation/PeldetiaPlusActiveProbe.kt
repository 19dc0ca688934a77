/*
 * Runs as a produceState producer and sets the state once per call from a single entitlement
 * check.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.peldetia.core.billing.EntitlementRepository

// Publishes whether the user has an active Peldetia Plus subscription;
// a failed probe counts as not subscribed.
internal class PeldetiaPlusActiveProbe(
    private val entitlementRepository: EntitlementRepository,
) {
    suspend operator fun ProduceStateScope<Boolean>.invoke() {
        value = try {
            entitlementRepository.isSubscribed()
        } catch (e: Throwable) {
            false
        }
    }
}
