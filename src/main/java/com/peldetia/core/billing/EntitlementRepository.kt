/*
 * Declares the billing contract behind the paywall and two standalone helpers: one configures the
 * RevenueCat SDK, the other checks whether an email belongs to a partner school.
 */
package com.peldetia.core.billing

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

interface EntitlementRepository {
    suspend fun isSubscribed(): Boolean

    suspend fun purchase(activity: Activity, tier: SubscriptionTier): PurchaseOutcome

    suspend fun restorePurchases(): PurchaseOutcome
}

/**
 * Partner institutions whose students qualify for the Student plan; the default list for
 * [isPartnerSchoolEmail].
 */
val PARTNER_SCHOOL_DOMAINS: List<String> = listOf(
    "campus.example",
)

/**
 * Configure RevenueCat with the given API key, optionally identifying the user by [appUserId].
 */
fun configureRevenueCat(context: Context, apiKey: String, appUserId: String?) {
    Purchases.configure(
        PurchasesConfiguration.Builder(context, apiKey)
            .appUserID(appUserId)
            .build(),
    )
}

/**
 * True when [email]'s domain matches one of [schools] — an exact host (e.g. `@campus.example`)
 * or any subdomain (e.g. `@mail.campus.example`).
 *
 * A domain that is empty, starts with a dot or contains an empty label (`..`) never matches.
 */
fun isPartnerSchoolEmail(
    email: String?,
    schools: List<String> = PARTNER_SCHOOL_DOMAINS,
): Boolean {
    val domain = email?.trim()?.substringAfterLast('@', "")?.lowercase().orEmpty()
    if (domain.isEmpty() || domain.startsWith(".") || domain.contains("..")) {
        return false
    }
    // The leading dot in the suffix test stops "notcampus.example" from matching "campus.example";
    // school entries are compared as given, not lowercased.
    return schools.any { school ->
        domain == school || domain.endsWith(".$school")
    }
}
