/*
 * Delivery states; Firestore must hold the exact constant names, or toNotificationEventState
 * discards the document.
 */
package com.peldetia.core.notifications

/**
 * Estados posibles del ciclo de vida de una notificación individual,
 * tal como se persiste en el campo `status` del documento de Firestore.
 */
enum class NotificationDeliveryState {
    PENDING,
    SENT,
    CONFIRMED,
    FAILED
}
