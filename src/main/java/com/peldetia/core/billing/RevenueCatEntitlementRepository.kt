/*
 * Peldetia+ through the RevenueCat SDK: the entitlement named [entitlementId] is read from the
 * customer info of the signed-in user, and a purchase runs the store's own sheet for the current
 * offering's package of the chosen tier. Until configureRevenueCat has run (this build has no API
 * key), nothing is asked and every check answers "not subscribed".
 */
package com.peldetia.core.billing

import android.app.Activity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.awaitCustomerInfo
import com.revenuecat.purchases.awaitLogIn
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.awaitRestore

class RevenueCatEntitlementRepository(
    private val entitlementId: String,
    private val userId: () -> String?,
) : EntitlementRepository {

    override suspend fun isSubscribed(): Boolean {
        if (!Purchases.isConfigured) return false
        return try {
            hasEntitlement(purchases().awaitCustomerInfo())
        } catch (_: PurchasesException) {
            false
        }
    }

    override suspend fun purchase(activity: Activity, tier: SubscriptionTier): PurchaseOutcome {
        if (!Purchases.isConfigured) return PurchaseOutcome.Failure("Peldetia+ isn't on sale yet.")
        return try {
            val offering = purchases().awaitOfferings().current
            val plan = when (tier) {
                SubscriptionTier.MONTHLY -> offering?.monthly
                SubscriptionTier.YEARLY -> offering?.annual
                SubscriptionTier.STUDENT -> offering?.availablePackages?.firstOrNull { it.identifier == "student" }
            } ?: return PurchaseOutcome.Failure("That plan isn't on sale yet.")
            val result = purchases().awaitPurchase(PurchaseParams.Builder(activity, plan).build())
            if (hasEntitlement(result.customerInfo)) {
                PurchaseOutcome.Success
            } else {
                PurchaseOutcome.Pending("Your payment is being confirmed. Peldetia+ turns on as soon as it is.")
            }
        } catch (e: PurchasesTransactionException) {
            PurchaseOutcome.Failure(if (e.userCancelled) "Purchase cancelled." else e.error.message)
        } catch (e: PurchasesException) {
            PurchaseOutcome.Failure(e.error.message)
        }
    }

    override suspend fun restorePurchases(): PurchaseOutcome {
        if (!Purchases.isConfigured) return PurchaseOutcome.Failure("No Peldetia+ found for this account.")
        return try {
            if (hasEntitlement(purchases().awaitRestore())) {
                PurchaseOutcome.Success
            } else {
                PurchaseOutcome.Failure("No Peldetia+ found for this account.")
            }
        } catch (e: PurchasesException) {
            PurchaseOutcome.Failure(e.error.message)
        }
    }

    /** The shared SDK, logged in as the signed-in user when it isn't already. */
    private suspend fun purchases(): Purchases {
        val purchases = Purchases.sharedInstance
        val uid = userId()
        if (uid != null && uid != purchases.appUserID) purchases.awaitLogIn(uid)
        return purchases
    }

    private fun hasEntitlement(info: CustomerInfo): Boolean =
        info.entitlements[entitlementId]?.isActive == true
}
