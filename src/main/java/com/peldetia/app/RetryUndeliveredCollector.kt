/*
 * Retries undelivered episode sends immediately whenever the collected flag is exactly true; false
 * and null do nothing.
 */
package com.peldetia.app

import kotlinx.coroutines.flow.FlowCollector

internal class RetryUndeliveredCollector(
    private val episode: EmergencyEpisode,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        if (value == true) {
            episode.retryUndeliveredNow()
        }
    }
}
