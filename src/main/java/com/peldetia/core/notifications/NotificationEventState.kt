package com.peldetia.core.notifications

/**
 * Estado observado de una notificación: el canal y el estado de entrega,
 * leídos de los campos `channel` y `status` del documento de Firestore.
 */
data class NotificationEventState(
    val channel: NotificationChannel,
    val status: NotificationDeliveryState
) {
    /** Verdadero si el intento por SMS terminó en [NotificationDeliveryState.FAILED]. */
    val isSmsFailed: Boolean get() = channel == NotificationChannel.SMS && status == NotificationDeliveryState.FAILED

    /** Verdadero si el intento por push terminó en [NotificationDeliveryState.FAILED]. */
    val isPushFailed: Boolean get() = channel == NotificationChannel.PUSH && status == NotificationDeliveryState.FAILED
}
