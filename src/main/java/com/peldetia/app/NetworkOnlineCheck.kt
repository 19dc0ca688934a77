/*
 * Adapts the network status to a plain () -> Boolean, so callers can poll connectivity without
 * depending on AndroidNetworkStatus.
 */
package com.peldetia.app

import com.peldetia.core.ai.AndroidNetworkStatus

/** Reads [AndroidNetworkStatus.isOnline] on each call. */
class NetworkOnlineCheck(
    private val status: AndroidNetworkStatus,
) : () -> Boolean {
    override fun invoke(): Boolean = status.isOnline()
}
