/*
 * Starts a fresh episode on the shared EmergencyEpisode for each emitted snapshot. It clears
 * per-episode state and alerters, then either ends a remembered event older than six hours or
 * resumes it. It then launches two coroutines on the given scope: one sends the emergency alerts,
 * the other loads the circle, gets a location fix, alerts the circle and looks up nearby help.
 * episodeNumber acts as a generation stamp so that work from an earlier snapshot does not act on a
 * newer episode.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.LocationFlowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EpisodeSnapshotCollector(
    private val episode: EmergencyEpisode,
    private val scope: CoroutineScope
) : FlowCollector<EmergencySnapshot?> {

    override suspend fun emit(snapshot: EmergencySnapshot?) {
        // What the log remembers of the last event, read before the reset below.
        val rememberedEventId = episode.episodeLog.eventId
        val rememberedIncident = episode.episodeLog.incidentType
        val rememberedCircleSent = episode.episodeLog.circleSent
        val rememberedStationsSent = episode.episodeLog.stationsSent
        episode.episodeActive = true
        // Each activation gets a new number here. The coroutine below captures it and compares it
        // after the location run, so an earlier coroutine returns without alerting once a later
        // snapshot has arrived.
        episode.episodeNumber++
        episode.falseAlarm = false
        episode.allClearOwed = null
        episode.emergencyServiceResult.value = emptyList()
        // A new activation starts without the previous fix or stations.
        episode.lastEmergencyFix = null
        episode.nearbyStationAlerter.reset()
        episode.circleAlerter.reset()
        episode.circleAllClear.reset()
        episode.circleLocationUpdate.reset()
        // The circle and the family watch belong to the previous event.
        episode.circleContacts.value = emptyList()
        episode.familyAlertWatch?.cancel()
        // The age check only applies when startedAt is positive; with startedAt 0 the event is
        // always resumed. A start seven hours ago gives 25,200,000 ms elapsed, which is above
        // 21,600,000, so that event is ended.
        if (rememberedEventId != null &&
            episode.episodeLog.startedAt > 0 &&
            System.currentTimeMillis() - episode.episodeLog.startedAt > EmergencyEpisode.RESUME_LIMIT_MILLIS) {
            // Older than six hours: end the old event instead of resuming it.
            episode.endedStale = true
            // If currentUserId returns null, ending the event is skipped, but markSafe and the
            // return still run, so neither coroutine below starts.
            episode.authRepository.currentUserId()?.let { userId ->
                episode.scope.launch { episode.closeStaleEarlier(rememberedEventId, userId) }
            }
            episode.emergencyController.markSafe()
            return
        }
        if (rememberedEventId != null) {
            // Resume the remembered event.
            episode.incident.restore(rememberedIncident)
            episode.circleAlerter.restoreSent(rememberedCircleSent)
            episode.nearbyStationAlerter.restoreSent(rememberedStationsSent)
            episode.currentEventId = rememberedEventId
        }
        episode.chosenHelpKind.value = episode.incident.alreadyKnownHelpKind()
        scope.launch { trackEpisodeStart(episode, rememberedEventId) }
        val generation = episode.episodeNumber
        scope.launch {
            // Load the circle from the user's profile; a failed read leaves it empty.
            episode.authRepository.currentUserId()?.let { userId ->
                runCatching { episode.profileRepository.getProfile(userId) }
                    .getOrNull()?.let { profile ->
                        episode.circleContacts.value = profile.contacts.filter { it.phoneNumber?.isBlank() == false }
                        episode.circleOwnerName = profile.name
                    }
            }
            // run suspends, so the circle alert and nearby lookup wait for the first location
            // attempt; lastFix may still be null afterwards.
            episode.locationCoordinator.run()
            // Stop if this episode has ended or a newer one has started.
            if (!episode.episodeActive || episode.episodeNumber != generation) return@launch
            episode.lastEmergencyFix = episode.locationCoordinator.lastFix
            val fix = episode.lastEmergencyFix
            fix?.let { found ->
                episode.currentEventId?.let { eventId -> episode.writeInBackground { publishFixLocation(episode, eventId, found) } }
            }
            episode.alertCircle(episode.incident.current)
            fix?.let { found -> episode.tellWhereTheyAre(found) }
            episode.runNearbyLookup(episode.incident.current ?: IncidentType.OTHER)
            // Without a fix, keep retrying while the emergency stays active:
            // every 10 s for two minutes, then every 30 s with a quiet fix.
            if (episode.lastEmergencyFix == null) {
                val retryDeadline = System.currentTimeMillis() + EmergencyEpisode.LATE_LOCATION_WINDOW_MILLIS
                while (isActive) {
                    // The mode is fixed before the delay. A pass begun at 115 s waits 10 s and
                    // still reruns the coordinator at 125 s, past the deadline.
                    val fastPhase = System.currentTimeMillis() < retryDeadline
                    delay(if (fastPhase) EmergencyEpisode.LATE_LOCATION_RETRY_MILLIS else EmergencyEpisode.LATE_LOCATION_SLOW_RETRY_MILLIS)
                    // The state is re-read from the controller on each pass, so a change during
                    // the delay ends the retries.
                    if (episode.emergencyController.observeSnapshot().first()?.state != EmergencyState.EMERGENCY_ACTIVE || episode.episodeNumber != generation) return@launch
                    val lateFix = if (fastPhase) {
                        episode.locationCoordinator.run()
                        episode.locationCoordinator.lastFix
                    } else {
                        episode.quietFix()?.also {
                            episode.emergencyController.reportLocationFlow(LocationFlowState.Succeeded)
                        }
                    }
                    if (episode.episodeNumber != generation) return@launch
                    if (lateFix != null) {
                        episode.lastEmergencyFix = lateFix
                        episode.tellWhereTheyAre(lateFix)
                        episode.currentEventId?.let { eventId -> episode.writeInBackground { episode.emergencyEventPublisher?.publishLocation(eventId, lateFix.latitude, lateFix.longitude) } }
                        // chosenHelpKind takes precedence over the current incident, with OTHER as
                        // the last fallback.
                        val kind = episode.chosenHelpKind.value ?: episode.incident.current ?: IncidentType.OTHER
                        episode.runNearbyLookup(kind)
                        // Only the first fix found is used. Otherwise the loop runs until
                        // cancellation, a newer episode, or until the state leaves EMERGENCY_ACTIVE.
                        break
                    }
                }
            }
        }
    }
}
