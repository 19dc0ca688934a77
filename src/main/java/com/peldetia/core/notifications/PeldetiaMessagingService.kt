/*
 * Connects Firebase Cloud Messaging callbacks to the family-alert notifier and the handler. The
 * Firebase-backed repositories are built lazily on first use. Repository work is launched on a
 * background scope so the callbacks return at once. On each message the alert is shown
 * synchronously first, and only then is delivery confirmation launched.
 */
package com.peldetia.core.notifications

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.peldetia.app.AppGraph
import com.peldetia.core.backend.PeldetiaBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FirebaseMessagingService for Core.
 *
 * Responsibilities:
 * - [onNewToken]: persist refreshed FCM registration token for the signed-in user.
 * - [onMessageReceived]: show the family alert, then confirm delivery using
 *   eventId + notificationEventId from the data payload.
 *
 * The logic lives in [PeldetiaMessagingHandler].
 */
class PeldetiaMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch.
     * Dispatchers.IO suits the network-bound repository calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built on the app graph's backend; null while that backend is unavailable. The user-id lambda
     * reads the backend's auth on every call, so a token is saved for whoever is signed in when
     * the refresh arrives.
     */
    private val handler: PeldetiaMessagingHandler? by lazy {
        (AppGraph.get(this).backend as? PeldetiaBackend.Available)?.let { backend ->
            PeldetiaMessagingHandler(
                currentUserId = { backend.authRepository.currentUserId() },
                pushTokenRepository = FirestorePushTokenRepository(FirebaseFirestore.getInstance()),
                notificationEventRepository = backend.notificationEventRepository,
            )
        }
    }

    private val notifier: FamilyAlertNotifier by lazy { FamilyAlertNotifier(this) }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        serviceScope.launch { runCatching { handler?.handleNewToken(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The alert is shown whether or not confirmation later succeeds. Title and body come from
        // the notification block and are null for data-only messages.
        notifier.onAlert(
            data = message.data,
            fallbackTitle = message.notification?.title,
            fallbackBody = message.notification?.body,
        )
        serviceScope.launch { handler?.handleMessageReceived(message.data) }
    }
}
