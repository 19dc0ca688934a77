/*
 * Turns each emitted list of responder links into updates on the shared tracker. The collector
 * stores the list and a location token, then compares each status with the one last announced. It
 * notifies on changes away from SENT, and finally publishes and refreshes routes. The caller owns
 * the first-read flag and it is cleared on the first emission.
 */
package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Announces status changes of the observed links, then refreshes the routes. */
internal class ResponderLinkCollector(
    private val tracker: ResponderTracker,
    private val announcedAtFirstRead: Ref.BooleanRef,
    private val scope: CoroutineScope,
) : FlowCollector<List<ResponderLink>> {
    override suspend fun emit(links: List<ResponderLink>) {
        tracker.links = links
        // When no link carries a token, the earlier one is kept rather than cleared.
        links.firstNotNullOfOrNull { it.locationToken }?.let { tracker.locationToken = it }

        // The first read is the baseline: everything in it counts as already
        // announced.
        if (announcedAtFirstRead.element) {
            // Cleared at once, so only this first list ever becomes the baseline.
            announcedAtFirstRead.element = false
            for (link in links) {
                tracker.announced[link.token] = link.status
            }
        }

        // Compare against what was last announced, not against the previous
        // emission.
        for (link in links.filter { it.status != tracker.announced[it.token] }) {
            val previous = tracker.announced[link.token]
            tracker.announced[link.token] = link.status
            // A change back to SENT is recorded in announced, but nobody is notified.
            if (link.status != "SENT") {
                tracker.notify(link)
                // Only the first move away from SENT starts tracking the station.
                if (previous == null || previous == "SENT") {
                    tracker.onStationResponding(scope, link)
                }
            }
        }
        tracker.publish()
        tracker.refreshRoutes(scope)
    }
}
