/*
 * NotificationEventRepository on Firestore and Functions. Both observe calls stream snapshot
 * listeners on emergencyEvents/{eventId}/notificationEvents as flows, dropping listener errors and
 * removing the listener when the collector stops. confirmDelivery goes through the
 * confirmNotificationDelivery callable, because the recipient may not write to the sender's event.
 */
package com.peldetia.core.notifications

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreNotificationEventRepository(
    private val firestore: FirebaseFirestore,
    private val functions: FirebaseFunctions,
) : NotificationEventRepository {

    /**
     * The eventId names the parent emergencyEvents document, so every call here reads or confirms
     * within that event's notificationEvents subcollection.
     */
    private fun notifications(eventId: String) =
        firestore.collection("emergencyEvents").document(eventId).collection("notificationEvents")

    override fun observeStatus(eventId: String, notificationEventId: String): Flow<NotificationEventState?> =
        callbackFlow {
            val registration = notifications(eventId).document(notificationEventId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null || snapshot == null) return@addSnapshotListener
                    // Whatever toNotificationEventState gives is sent, null included. trySend does
                    // not suspend, so a value the buffer cannot take is dropped.
                    trySend(snapshot.toNotificationEventState())
                }
            // awaitClose keeps the flow open until collection stops and then removes the listener.
            // Without it, callbackFlow throws when the block returns.
            awaitClose { registration.remove() }
        }

    override fun observeForEvent(eventId: String): Flow<List<NotificationEventState>> =
        callbackFlow {
            val registration = notifications(eventId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null || snapshot == null) return@addSnapshotListener
                    // Each change sends the whole collection again. Documents that
                    // toNotificationEventState cannot map are left out, so the list can be shorter
                    // than the collection.
                    trySend(snapshot.documents.mapNotNull { it.toNotificationEventState() })
                }
            awaitClose { registration.remove() }
        }

    /**
     * Any failure of the callable, whether network or an error raised by the function, comes back
     * as Result.failure rather than being thrown.
     */
    override suspend fun confirmDelivery(eventId: String, notificationEventId: String): Result<Unit> =
        runCatching {
            functions.getHttpsCallable("confirmNotificationDelivery")
                .call(mapOf("eventId" to eventId, "notificationEventId" to notificationEventId))
                .await()
            // The callable's reply is ignored; only its completion counts as confirmation.
            Unit
        }
}
