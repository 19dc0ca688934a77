/*
 * A null token makes PushTokenRegistrar skip saving and return false.
 */
package com.peldetia.core.notifications

/** Obtains the current device FCM token (suspending, single fetch). */
interface PushTokenSource {
  suspend fun currentToken(): String?
}
