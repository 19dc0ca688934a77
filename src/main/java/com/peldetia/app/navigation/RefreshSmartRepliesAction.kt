/*
 * Wraps a plain refresh callback as a suspending operator that takes a CoroutineScope, for use
 * where a coroutine body is expected.
 */
package com.peldetia.app.navigation

import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body used by [PeldetiaNavHost] to refresh the smart replies; it
 * delegates to [refreshSmartReplies].
 */
internal class RefreshSmartRepliesAction(
    /** The outer `onRefreshSmartReplies` lambda — fires the suggestions refresh. */
    private val refreshSmartReplies: () -> Unit,
) {
    /** Invokes [refreshSmartReplies]. */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Calls the callback directly in the caller's coroutine; nothing here suspends.
        refreshSmartReplies()
    }
}
