/*
 * Creates a random 32-byte token on first use, stores it as URL-safe Base64 in private
 * preferences, and later compares incoming launch extras against it; the notifier embeds it in
 * every alert tap intent.
 */
package com.peldetia.core.notifications

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** Per-install random proof that an Peldetia activity launch came from Peldetia's own family alert. */
object FamilyAlertTapToken {
    private const val PREFERENCES_NAME = "peldetia_family_alert_tap"
    private const val KEY_TOKEN = "tap_token"
    private const val TOKEN_BYTES = 32

    fun get(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(KEY_TOKEN, null)?.let { return it }
        val bytes = ByteArray(TOKEN_BYTES).also(SecureRandom()::nextBytes)
        val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
        // apply updates the in-memory preferences at once, so later calls in this process return
        // this same token.
        preferences.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    fun matches(context: Context, candidate: String?): Boolean {
        // Null or empty candidates fail without reading or creating the stored token.
        if (candidate.isNullOrEmpty()) return false
        // Constant-time comparison.
        return MessageDigest.isEqual(candidate.toByteArray(), get(context).toByteArray())
    }
}
