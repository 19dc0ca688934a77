/*
 * Turns token refreshes and incoming push data into repository calls. Work is dropped when no user
 * is signed in, or when the payload lacks either identifier.
 */
package com.peldetia.core.notifications

/**
 * Logic behind [PeldetiaMessagingService], kept free of any [android.content.Context].
 *
 * [currentUserId] supplies the signed-in user's ID, or null when there is none.
 */
class PeldetiaMessagingHandler(
    private val currentUserId: () -> String?,
    private val pushTokenRepository: PushTokenRepository,
    private val notificationEventRepository: NotificationEventRepository,
) {
    suspend fun handleNewToken(token: String) {
        val userId = currentUserId() ?: return
        pushTokenRepository.saveToken(userId, token)
    }

    /**
     * Both keys are required. If either is missing, the result is null rather than a failed
     * Result, which keeps a malformed payload apart from a confirmation that failed.
     */
    suspend fun handleMessageReceived(data: Map<String, String>): Result<Unit>? {
        val eventId = data["eventId"] ?: return null
        val notificationEventId = data["notificationEventId"] ?: return null
        return notificationEventRepository.confirmDelivery(eventId, notificationEventId)
    }
}
