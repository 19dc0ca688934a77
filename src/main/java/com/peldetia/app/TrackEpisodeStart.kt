/*
 * Starts tracking an emergency episode: it reuses a resumed event id or creates a new record,
 * stores that id on the episode, and starts the responder tracker with the current user's id and
 * name. If notification events exist, it then launches a watch that forwards family-alert states
 * to the emergency controller.
 */
package com.peldetia.app

import android.util.Log

import com.peldetia.app.navigation.familyAlertStateFor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.trackEpisodeStart(episode: EmergencyEpisode, resumedEventId: String?) {
    val eventId =
        resumedEventId ?: episode.beginEpisodeRecord(episode.incident.current)
    episode.currentEventId = eventId
    val userId = episode.authRepository.currentUserId()
    val userName =
        userId?.let { runCatching { episode.profileRepository.getProfile(it)?.name }.getOrNull() }
    episode.responderTracker.start(episode.scope, eventId, userId, userName)
    episode.notificationEvents?.let { watchedEvents ->
        episode.familyAlertWatch =
            launch {
                watchedEvents
                    .observeForEvent(eventId)
                    .catch { Log.w("EmergencyEpisode", "Family alert records unavailable", it) }
                    .collect { records ->
                        // Forward the family-alert outcome, if any, to the emergency controller.
                        familyAlertStateFor(records)
                            ?.let { episode.emergencyController.reportFamilyAlertFlow(it) }
                    }
            }
    }
}
