/*
 * Adapts the network status to a plain Boolean function; each call reads the status afresh rather
 * than caching it.
 */
package com.peldetia.app

import com.peldetia.core.ai.AndroidNetworkStatus

/** Whether the phone is online right now, for the companion coordinator. */
internal class CompanionOnlineCheck(private val status: AndroidNetworkStatus) : () -> Boolean {
    override fun invoke(): Boolean = status.isOnline()
}
