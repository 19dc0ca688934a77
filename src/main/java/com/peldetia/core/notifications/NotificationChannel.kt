/*
 * Delivery channels; Firestore stores them in lowercase, and toNotificationEventState maps them.
 */
package com.peldetia.core.notifications

/**
 * Canal por el cual fue (o se intentó) entregar la notificación.
 * Se mapea al campo `channel` del documento en Firestore.
 */
enum class NotificationChannel {
    PUSH,
    SMS
}
