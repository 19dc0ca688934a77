/*
 * Saves the device token for the signed-in user, and reports false for a missing user, a missing
 * token or a failed save.
 */
package com.peldetia.core.notifications

/**
 * Registers the device FCM token against the signed-in user's profile.
 *
 * When [currentUserId] returns `null` the call is a no-op that reports
 * "not registered".
 */
class PushTokenRegistrar(
  private val currentUserId: () -> String?,
  private val tokenSource: PushTokenSource,
  private val pushTokenRepository: PushTokenRepository
) {

  /** Returns true only when a token was actually written. Never throws. */
  suspend fun register(): Boolean {
    val userId = currentUserId() ?: return false
    // The token is requested only after a user is known, so signed-out calls never fetch one.
    val token = tokenSource.currentToken() ?: return false
    return try {
      pushTokenRepository.saveToken(userId, token)
      true
    } catch (_: Throwable) {
      false
    }
  }
}
