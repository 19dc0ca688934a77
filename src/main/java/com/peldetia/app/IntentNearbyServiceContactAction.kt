/*
 * Hands a phone number to the system dialer or SMS composer, where the user presses call or send.
 * Both paths go through start, which returns false when no app resolves the intent or launching it
 * throws.
 */
package com.peldetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The phone's default call and SMS surfaces present/confirm the consequential action.
 */
class IntentNearbyServiceContactAction(
    private val context: Context,
) {
    fun call(phoneNumber: String): Boolean {
        val uri = Uri.parse("tel:${Uri.encode(phoneNumber)}")
        // ACTION_DIAL only fills in the number; it does not place the call.
        return start(Intent(Intent.ACTION_DIAL, uri))
    }

    fun text(phoneNumber: String, message: String): Boolean {
        val uri = Uri.parse("smsto:${Uri.encode(phoneNumber)}")
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            // sms_body prefills the text of the message.
            putExtra("sms_body", message)
        }
        return start(intent)
    }

    private fun start(intent: Intent): Boolean {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
