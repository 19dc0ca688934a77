/*
 * Fetches the current Firebase Cloud Messaging registration token for the push layer.
 */
package com.peldetia.core.notifications

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Data layer adapter for the Firebase Messaging SDK. */
class FirebaseMessagingTokenSource : PushTokenSource {

    override suspend fun currentToken(): String? {
        // Any thrown failure yields null instead of propagating.
        return try {
            FirebaseMessaging.getInstance().token.await()
        } catch (cause: Throwable) {
            null
        }
    }
}
