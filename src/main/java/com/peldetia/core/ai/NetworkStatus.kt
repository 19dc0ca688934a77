package com.peldetia.core.ai

/**
 * Cheap, decoupled signal for "is there a network right now?".
 */
fun interface NetworkStatus {
    /** True only when an internet-capable path is present. */
    fun isOnline(): Boolean
}
