/*
 * Defines how a notification's delivery state is observed in real time and confirmed, and maps a
 * Firestore document to a NotificationEventState. The mapping returns null instead of throwing, so
 * incomplete or unrecognised documents can be skipped or reported as null.
 */
package com.peldetia.core.notifications

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow

/**
 * Observa y confirma el estado de entrega de las notificaciones de un evento.
 */
interface NotificationEventRepository {
    /**
     * Observa en tiempo real el estado de entrega del
     * `notificationEventId` dentro del evento `eventId`.
     *
     * Emite `null` si el documento todavía no existe o está
     * incompleto.
     */
    fun observeStatus(
        eventId: String,
        notificationEventId: String
    ): Flow<NotificationEventState?>

    /**
     * Observa en tiempo real todas las notificaciones del evento
     * (push y SMS). Documentos desconocidos se ignoran.
     */
    fun observeForEvent(eventId: String): Flow<List<NotificationEventState>>

    /**
     * Confirma la entrega de una notificación.
     *
     * @param eventId ID del evento al que pertenece la notificación.
     * @param notificationEventId ID del registro de la notificación.
     * @return [Result.success] si la escritura se aplicó,
     *   [Result.failure] en caso de error.
     */
    suspend fun confirmDelivery(
        eventId: String,
        notificationEventId: String
    ): Result<Unit>
}

/** Devuelve `null` si `status` o `channel` faltan o no se reconocen. */
internal fun DocumentSnapshot.toNotificationEventState(): NotificationEventState? {
    // valueOf needs the exact uppercase name, such as "SENT". For "sent" or an unknown value it
    // throws, and runCatching turns that into null.
    val status = getString("status")?.let { s ->
        runCatching { NotificationDeliveryState.valueOf(s) }.getOrNull()
    }
    // Channel matches lowercase only: "push" gives PUSH, but "PUSH" or a missing field gives null.
    val channel = when (getString("channel")) {
        "push" -> NotificationChannel.PUSH
        "sms" -> NotificationChannel.SMS
        else -> null
    }
    // Both fields must parse: a valid status with channel "email" still returns null.
    if (status == null || channel == null) return null
    return NotificationEventState(channel = channel, status = status)
}
