/*
 * Applies each non-null ending snapshot to the shared EmergencyEpisode: it marks the episode
 * inactive, stops retries, and recovers the event id and notified contacts from the episode log if
 * none is live. A non-stale user-marked-safe end texts an all-clear to reached contacts; then the
 * log is cleared, the responder tracker closed within a time bound, and the stored event updated
 * and published.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.places.NearbyAlertState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class EpisodeEndCollector(
    private val episode: EmergencyEpisode,
    private val scope: CoroutineScope,
) : FlowCollector<EmergencySnapshot?> {
    override suspend fun emit(snapshot: EmergencySnapshot?) {
        // A null snapshot returns here, so nothing on the episode changes.
        val state = snapshot?.state ?: return
        episode.episodeActive = false
        // Stop retrying dispatch now the episode has ended.
        episode.nearbyStationAlerter.stopRetrying()
        episode.circleAlerter.stopRetrying()
        // Stop the continuous-share location updater.
        episode.circleLocationUpdate.stopRetrying()
        episode.incident.episodeEnded()
        // Recovery: no live event id, but the episode log still holds one — restore the
        // contacts already notified into the alerter and pick up the owner name for the text.
        if (episode.currentEventId == null) {
            val recovered = episode.episodeLog.eventId
            if (recovered != null) {
                episode.currentEventId = recovered
                episode.circleAlerter.restoreSent(episode.episodeLog.circleSent)
                val uid = episode.authRepository.currentUserId()
                // A missing user or a failing profile lookup leaves the owner name null instead of
                // aborting the end.
                episode.circleOwnerName = if (uid != null) {
                    runCatching { episode.profileRepository.getProfile(uid)?.name }.getOrNull()
                } else {
                    null
                }
            }
        }
        val stale = episode.endedStale
        // Each flag is read and then reset, so it affects only this end and never carries into the
        // next episode.
        episode.endedStale = false
        val falseAlarm = episode.falseAlarm
        episode.falseAlarm = false
        // On resolve-as-safe, text every contact that was already notified. Skipped for a
        // stale end so a (possibly wrong) contact is never texted.
        if (state == EmergencyState.USER_MARKED_SAFE && !stale) {
            // The captured false-alarm flag is passed on here and also picks the text below.
            episode.responderTracker.textAllClear(episode.circleOwnerName, falseAlarm)
            // False-alarm text for a dismissed false alarm; otherwise the user's configured
            // safe message. Both go to every contact who actually received the alert.
            val allClearText = if (falseAlarm) {
                falseAlarmTextForContact(episode.circleOwnerName)
            } else {
                safeTextForContact(episode.circleOwnerName, episode.settings.safeMessage.value)
            }
            // Record the owed all-clear before sending so resumeOwedAllClear() can pick it up.
            episode.allClearOwed = allClearText
            val alertState = episode.circleAlerter.states.value
            // Only keys whose state is exactly Sent are kept; three contacts with two Sent yield
            // those two.
            val notified = alertState.filterValues { it == NearbyAlertState.Sent }.keys.toList()
            episode.sendAllClear(notified, allClearText)
        }
        // Send any all-clear that is still owed.
        episode.resumeOwedAllClear()
        // Reset the log so the finished episode can't be recovered again.
        episode.episodeLog.clear()
        // Write the outcome to the responder tracker, bounded to 4 seconds.
        val closing = episode.responderTracker.close(state.name)
        // Launched on the episode's scope so emit does not wait; a close still running after 4,000
        // ms is cancelled.
        episode.scope.launch { withTimeoutOrNull(4_000) { closing() } }
        // Mirror the outcome to the stored event record and publish the resolution.
        val liveEvent = episode.currentEventId
        // Null when neither a live id nor the log supplied one, in which case no record is
        // touched.
        if (liveEvent != null) {
            episode.familyAlertWatch?.cancel()
            episode.currentEventId = null
            // Runs inline in emit; a missing record is skipped, and only status and resolvedAtEpochMillis
            // differ in the saved copy.
            scope.runCatching { // best-effort; failures are ignored
                val record = episode.emergencyEventRepository.getById(liveEvent)
                if (record != null) {
                    episode.emergencyEventRepository.save(
                        record.copy(
                            status = state.name,
                            resolvedAtEpochMillis = System.currentTimeMillis(),
                        ),
                    )
                }
            }
            episode.writeInBackground {
                // With no publisher set, the safe call publishes nothing.
                episode.emergencyEventPublisher?.publishResolved(liveEvent, state.name)
            }
        }
    }
}
