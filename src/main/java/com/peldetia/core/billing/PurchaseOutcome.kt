/*
 * What a purchase or restore came to, as the paywall reports it: done, waiting on the store or the
 * browser checkout (with a line to show), or failed (with a line to show).
 */
package com.peldetia.core.billing

sealed interface PurchaseOutcome {
    data object Success : PurchaseOutcome

    data class Pending(val message: String) : PurchaseOutcome

    data class Failure(val message: String) : PurchaseOutcome
}
