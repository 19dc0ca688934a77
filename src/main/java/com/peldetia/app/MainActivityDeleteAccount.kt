/*
 * Deletes the account in a fixed order: check for an active emergency, close the PayPal
 * entitlement, delete remote data through AccountDeletion, and wipe local app data only on full
 * success. Each earlier step can stop the process with an outcome returned to the caller, and
 * local data is cleared only after the remote deletion returned Deleted.
 */
package com.peldetia.app

import android.app.ActivityManager
import com.peldetia.app.navigation.EMERGENCY_IN_PROGRESS
import com.peldetia.app.screens.settings.DeleteAccountOutcome
import com.peldetia.core.backend.account.AccountDeletion
import com.peldetia.core.data.engine.DefaultEmergencyController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bounds the emergency read so a flow that never emits cannot block deletion forever.
 */
private const val EMERGENCY_READ_TIMEOUT_MS = 2000L

/**
 * Closes the PayPal entitlement and deletes the signed-in account, then the device's own data.
 * Refuses while an emergency is underway.
 */
internal suspend fun MainActivity.deleteAccount(
    payPalEntitlements: PayPalEntitlementRepository?,
    deletion: AccountDeletion,
    emergencyController: DefaultEmergencyController,
): DeleteAccountOutcome {
    // If the emergency state cannot be read in time, deletion goes ahead.
    val snapshot = withTimeoutOrNull(EMERGENCY_READ_TIMEOUT_MS) {
        emergencyController.observeSnapshot().first()
    }
    // Checked before any deletion step, so refusing here leaves the account and the PayPal
    // entitlement untouched.
    if (snapshot?.state in EMERGENCY_IN_PROGRESS) return DeleteAccountOutcome.EmergencyActive
    // The PayPal entitlement is closed first; a non-null result is an error.
    if (payPalEntitlements != null) {
        val payPalError = payPalEntitlements.closeAccount()
        if (payPalError != null) {
            // Nothing has been deleted yet; stop here.
            return DeleteAccountOutcome.Failed
        }
    }

    val outcome =
        when (deletion.deleteEverything()) {
            // A stale sign-in leaves the PayPal entitlement already closed while the account
            // remains; the user is asked to sign in again.
            AccountDeletion.Result.NeedsRecentSignIn -> DeleteAccountOutcome.SignInAgain

            AccountDeletion.Result.NotSignedIn,
            is AccountDeletion.Result.Failed,
            -> DeleteAccountOutcome.Failed

            AccountDeletion.Result.Deleted -> DeleteAccountOutcome.Deleted
        }
    if (outcome != DeleteAccountOutcome.Deleted) return outcome

    // Wipes the app's data on this device; the system then stops the app.
    getSystemService(ActivityManager::class.java)?.clearApplicationUserData()
    return DeleteAccountOutcome.Deleted
}
