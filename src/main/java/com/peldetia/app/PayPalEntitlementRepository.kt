package com.peldetia.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.billing.PurchaseOutcome
import com.peldetia.core.billing.SubscriptionTier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subscriptions via PayPal behind a hosted web checkout.
 *
 * The checkout opens in the browser; whether a circle has Peldetia+ is read back from the backend
 * household record, never from the app itself.
 */
class PayPalEntitlementRepository(
        private val checkoutBaseUrl: String,
        private val circles: SafetyCircleRepository,
        private val idToken: suspend () -> String? = { null },
        /** Whether the student-plan check against the backend should run. */
        private val studentEligible: () -> Boolean = { false },
        private val currentUserId: () -> String?
) : EntitlementRepository {

    /** Re-check at most once a day. */
    private var studentPassConfirmedAt = 0L

    override suspend fun isSubscribed(): Boolean {
        val userId = currentUserId() ?: return false
        return safely(false) {
            val householdId = circles.getOwnedHouseholdId(userId) ?: return@safely false
            confirmStudentPass(householdId)
            circles.hasPeldetiaPlus(householdId)
        }
    }

    /** Confirms the student plan with the backend when eligible; the timestamp only moves on
     * success. */
    private suspend fun confirmStudentPass(householdId: String) {
        val now = System.currentTimeMillis()
        if (!studentEligible() || now - studentPassConfirmedAt < 24 * 60 * 60 * 1000L) return
        if (studentPass(householdId) == null) studentPassConfirmedAt = now
    }

    override suspend fun purchase(activity: Activity, tier: SubscriptionTier): PurchaseOutcome {
        val userId = currentUserId()
                ?: return PurchaseOutcome.Failure(
                        "Sign in first, so Peldetia+ is added to your account."
                )
        val householdId = safely<String?>(null) { circles.getOrCreateOwnedHousehold(userId) }
                ?: return PurchaseOutcome.Failure(
                        "Can't reach Peldetia right now. Check your connection and try again."
                )
        val plan = when (tier) {
            SubscriptionTier.MONTHLY -> "monthly"
            SubscriptionTier.YEARLY -> "yearly"
            SubscriptionTier.STUDENT -> "student"
        }
        // The student plan must pass the backend student check before checkout opens.
        if (tier == SubscriptionTier.STUDENT) {
            studentPass(householdId)?.let { return PurchaseOutcome.Failure(it) }
        }
        val checkoutUri =
                Uri.parse(checkoutBaseUrl.trimEnd(*charArrayOf()) + "/checkout")
                        .buildUpon()
                        .appendQueryParameter("", householdId)
                        .appendQueryParameter("plan", plan)
                        .build()
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, checkoutUri))
            PurchaseOutcome.Pending(
                    "Finish in PayPal, then come back here. Peldetia+ turns on as soon as PayPal confirms."
            )
        } catch (_: ActivityNotFoundException) {
            PurchaseOutcome.Failure("No browser found to open PayPal.")
        }
    }

    override suspend fun restorePurchases(): PurchaseOutcome =
            if (isSubscribed()) {
                PurchaseOutcome.Success
            } else {
                PurchaseOutcome.Failure(
                        "No Peldetia+ found for your circle yet. If you just paid, give it a minute."
                )
            }

    /** Asks the backend to close the account. null = accepted, otherwise a message to show. */
    suspend fun closeAccount(): String? {
        val token = safely<String?>(null) { idToken() }
                ?: return "Sign in again, then delete your account."
        return post("/account-closing", org.json.JSONObject(), token)
    }

    /** Asks the backend to confirm the student plan for this household. null on success,
     * otherwise a message to show. */
    private suspend fun studentPass(householdId: String): String? {
        val token = safely<String?>(null) { idToken() }
                ?: return "Sign in again, then try the student plan."
        val body = org.json.JSONObject().put("", householdId)
        return post("/student-pass", body, token)
    }

    /** POST to the backend over plain HttpURLConnection. null = backend accepted; otherwise the
     * server's own message, when it sent one short enough, or a generic one. */
    private suspend fun post(
            path: String,
            body: org.json.JSONObject,
            token: String
    ): String? =
            withContext(Dispatchers.IO) {
                try {
                    val connection =
                            (java.net.URL(checkoutBaseUrl.trimEnd(*charArrayOf()) + path).openConnection() as
                                            java.net.HttpURLConnection)
                                    .apply {
                                        requestMethod = "POST"
                                        doOutput = true
                                        connectTimeout = 15_000
                                        readTimeout = 15_000
                                        setRequestProperty("Content-Type", "application/json")
                                        setRequestProperty("Authorization", "Bearer $token")
                                    }
                    try {
                        connection.outputStream.use {
                            it.write(body.toString().toByteArray(Charsets.UTF_8))
                        }
                        if (connection.responseCode == 200) return@withContext null
                        // Only a short, non-empty error body is passed on as the message.
                        val detail =
                                connection
                                        .errorStream
                                        ?.bufferedReader(Charsets.UTF_8)
                                        ?.use { it.readText() }
                                        ?.trim()
                        if (!detail.isNullOrEmpty() && detail.length < 200) return@withContext detail
                        "Peldetia couldn't finish that. Try again in a moment."
                    } finally {
                        connection.disconnect()
                    }
                } catch (c: kotlinx.coroutines.CancellationException) {
                    throw c
                } catch (_: Exception) {
                    "Can't reach Peldetia right now. Check your connection and try again."
                }
            }

    private suspend fun <T> safely(fallback: T, block: suspend () -> T): T {
        return try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            fallback
        }
    }
}
