/*
 * Write-only contract; exceptions from saveToken are caught by PushTokenRegistrar.
 */
package com.peldetia.core.notifications

/** Persists the device FCM token onto the user's profile doc. */
interface PushTokenRepository {
  suspend fun saveToken(userId: String, token: String)
}
