/*
 * Reads the connectivity service on every call: online means the active network offers an
 * internet-capable path.
 */
package com.peldetia.core.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** [NetworkStatus] backed by Android's [ConnectivityManager]. */
class AndroidNetworkStatus(context: Context) : NetworkStatus {
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    override fun isOnline(): Boolean {
        // No active network, or one without capabilities, counts as offline.
        val network = connectivity?.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
