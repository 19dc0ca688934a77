/*
 * Lists the plan choices passed to EntitlementRepository.purchase.
 */
package com.peldetia.core.billing

/**
 * The subscription tiers the paywall can present.
 */
enum class SubscriptionTier {
    MONTHLY,
    YEARLY,

    /** Student-verified tier. */
    STUDENT,
}
