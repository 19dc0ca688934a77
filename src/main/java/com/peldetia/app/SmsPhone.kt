/*
 * The phone-side helpers of the SMS alerters: the key under which two spellings of one number
 * meet, the SIMs a text can go out through, and whether the radio has service.
 */
package com.peldetia.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.peldetia.feature.safetycircle.numberKey
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The circle's numberKey: digits only, without the 63 country code and one trunk zero, so
 * "+63 917 123 4567" and "0917-123-4567" give the same key "9171234567". A key with letters, such
 * as a station's "demo-police" or "safe:..." key, is no number and stays as it is.
 */
fun phoneKey(number: String): String =
    if (number.any(Char::isLetter)) number
    else numberKey(number)

/**
 * The SMS manager of the default SMS subscription. With no default chosen the id is invalid, the
 * send fails and the alerter moves on to the other SIMs.
 */
fun defaultSmsManager(context: Context): SmsManager = smsManagerFor(context, SubscriptionManager.getDefaultSmsSubscriptionId())

/**
 * SMS managers of the active SIMs other than the default SMS one. Reading the subscriptions needs
 * READ_PHONE_STATE; without it this throws.
 */
@SuppressLint("MissingPermission")
fun otherSimManagers(context: Context): List<SmsManager> {
    val subscriptions = context.getSystemService(SubscriptionManager::class.java)
        ?.activeSubscriptionInfoList.orEmpty()
    val default = SubscriptionManager.getDefaultSmsSubscriptionId()
    return subscriptions.map { it.subscriptionId }.filter { it != default }.map { id -> smsManagerFor(context, id) }
}

private fun smsManagerFor(context: Context, subscriptionId: Int): SmsManager =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
    } else {
        @Suppress("DEPRECATION")
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
    }

/** True while the phone's radio is in service; emits again only when that changes. */
fun radioInService(context: Context): Flow<Boolean> = callbackFlow {
    val telephony = context.getSystemService(TelephonyManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val callback = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
            override fun onServiceStateChanged(serviceState: ServiceState) {
                trySend(serviceState.state == ServiceState.STATE_IN_SERVICE)
            }
        }
        telephony.registerTelephonyCallback(ContextCompat.getMainExecutor(context), callback)
        awaitClose { telephony.unregisterTelephonyCallback(callback) }
    } else {
        @Suppress("DEPRECATION")
        val listener = object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onServiceStateChanged(serviceState: ServiceState?) {
                trySend(serviceState?.state == ServiceState.STATE_IN_SERVICE)
            }
        }
        @Suppress("DEPRECATION")
        telephony.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE)
        @Suppress("DEPRECATION")
        awaitClose { telephony.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }
}.distinctUntilChanged()
