/*
 * Holds one household's entitlement and its state, both kept as plain strings.
 */
package com.peldetia.core.data.entity

data class SubscriptionEntity(
    val householdId: String,
    val entitlement: String,
    val state: String,
)
