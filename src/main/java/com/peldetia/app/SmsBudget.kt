/*
 * Rate-limits SMS parts over a sliding window and persists it in SharedPreferences as
 * comma-separated time:parts pairs. Every query first drops sends that are older than the window,
 * so available, take and roomAt all see the same pruned list. Only take adds entries.
 */
package com.peldetia.app

import android.content.SharedPreferences
import android.telephony.SmsMessage

/**
 * Counts the SMS parts sent within a rolling window of [WINDOW_MILLIS] and
 * caps them at [LIMIT_PARTS]. The sends are stored in [prefs], so the count
 * survives a restart.
 */
class SmsBudget(
    private val prefs: SharedPreferences,
    // Current time in milliseconds.
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Read once at construction, and only save writes it back after that.
    private val sends = load()

    /** Parts still free in the current window. */
    fun available(): Int {
        forgetOld()
        // Floored at zero in case the stored sends already exceed the limit.
        return (LIMIT_PARTS - sends.sumOf { it.second }).coerceAtLeast(0)
    }

    /** Record parts actually being submitted, if they fit with [keepFree] left over. */
    fun take(
        parts: Int,
        keepFree: Int = 0,
    ): Boolean = if (available() - parts >= keepFree.coerceAtLeast(0)) {
        // Stamped with the current time, so the entry expires WINDOW_MILLIS later.
        sends += now() to parts
        save()
        true
    } else {
        false
    }

    /**
     * The moment [parts] fit with [keepFree] left over: now if they already
     * fit, otherwise the moment enough of the oldest sends have aged out of the
     * window, or [Long.MAX_VALUE] if that never happens.
     */
    fun roomAt(
        parts: Int,
        keepFree: Int = 0,
    ): Long {
        forgetOld()
        // Example: with 30 parts in use, 3 requested and keepFree 2, the excess is 5. The oldest
        // sends then free parts until 5 are covered, and that send's expiry is returned.
        var excess = parts + keepFree.coerceAtLeast(0) - available()
        if (excess <= 0) return now()
        for ((sentAt, cost) in sends.sortedBy { it.first }) {
            excess -= cost
            if (excess <= 0) return sentAt + WINDOW_MILLIS
        }
        // Reached when parts plus keepFree exceed LIMIT_PARTS, since even an empty window cannot
        // hold them.
        return Long.MAX_VALUE
    }

    private fun forgetOld() {
        val cutoff = now() - WINDOW_MILLIS
        // A send exactly WINDOW_MILLIS old is dropped, which matches the moment roomAt returns.
        if (sends.removeAll { it.first <= cutoff }) save()
    }

    private fun load(): MutableList<Pair<Long, Int>> {
        val stored = prefs.getString(KEY_SENDS, null).orEmpty()
        // Malformed or non-numeric entries are skipped instead of failing the load.
        return stored.split(',').mapNotNull { entry ->
            val (at, cost) = entry.split(':').takeIf { it.size == 2 } ?: return@mapNotNull null
            val sent = at.toLongOrNull() ?: return@mapNotNull null
            val parts = cost.toIntOrNull() ?: return@mapNotNull null
            sent to parts
        }.toMutableList()
    }

    private fun save() {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit()
            .putString(
                KEY_SENDS,
                sends.joinToString(",") { (at, cost) -> "$at:$cost" },
            )
            .apply()
    }

    companion object {
        /** Most SMS parts sent within [WINDOW_MILLIS]. */
        const val LIMIT_PARTS = 30

        /** How long a send counts against [LIMIT_PARTS]. */
        const val WINDOW_MILLIS: Long = 30 * 60 * 1000L

        /** How many SMS parts [text] takes. */
        fun partsFor(text: String): Int {
            // Any character outside printable ASCII, other than a newline,
            // switches the whole message to UCS-2, whose segments are shorter.
            val gsm7 = text.all { it.code in 32..126 || it == '\n' }
            val single = if (gsm7) SmsMessage.MAX_USER_DATA_SEPTETS else 70
            val multi = if (gsm7) SmsMessage.MAX_USER_DATA_SEPTETS_WITH_HEADER else 67
            // Example: 200 ASCII characters exceed 160, so (200+152)/153 gives 2 parts.
            return if (text.length <= single) {
                1
            } else {
                (text.length + multi - 1) / multi
            }
        }

        private const val KEY_SENDS = "sms_sends"
    }
}
