/*
 * Persists one alert episode in SharedPreferences. begin wipes every key and records the id, kind
 * and start time. After that, the circle and station methods merge phone numbers into string sets,
 * but only while an episode id exists. The all-clear obligation (message, owed numbers, since
 * time) lives in the same prefs and survives clear(), which removes every other key. begin's
 * clear() removes it too. Every write uses commit, so each change is on disk when the call
 * returns.
 */
package com.peldetia.app

import android.content.SharedPreferences
import com.peldetia.core.emergencyengine.IncidentType

/**
 * The ledger of who of the circle and which stations were already asked
 * during one alert episode.
 *
 * One list per episode id. A NEW alert begins a new episode and resets
 * this.
 */
class EpisodeAlertLog(private val prefs: SharedPreferences) {

    /**
     * Within one editor, clear() is applied before the puts, so the new episode's keys survive the
     * same commit that drops all the old ones.
     */
    fun begin(
        eventId: String,
        kind: IncidentType?,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        prefs.edit()
            .clear()
            .putString(KEY_EVENT_ID, eventId)
            .putString(KEY_KIND, kind?.name)
            // When THIS episode began.
            .putLong(KEY_STARTED_AT, nowMillis)
            .commit() // synchronous, so the write is done before returning
    }

    /** When this episode began. */
    val startedAt: Long get() = prefs.getLong(KEY_STARTED_AT, 0L)

    /**
     * A null id means no episode is active. add and kindChanged then write nothing.
     */
    val eventId: String? get() = prefs.getString(KEY_EVENT_ID, null)

    /** What the episode is about, kept in the prefs rather than in memory. */
    val incidentType: IncidentType?
        get() = prefs.getString(KEY_KIND, null)
            ?.let { saved -> IncidentType.entries.find { it.name == saved } }

    /**
     * Outside an episode, a kind change is not stored.
     */
    fun kindChanged(kind: IncidentType?) {
        if (eventId != null) prefs.edit().putString(KEY_KIND, kind?.name).commit()
    }

    fun circleSent(numbers: Set<String>) = add(KEY_CIRCLE_SENT, numbers)

    fun stationsSent(numbers: Set<String>) = add(KEY_STATIONS_SENT, numbers)

    /** People who were sent the location. */
    fun circleLocated(numbers: Set<String>) = add(KEY_CIRCLE_LOCATED, numbers)

    /**
     * toSet copies the stored set, so callers never hold the instance the prefs returned. An
     * absent key reads as an empty set.
     */
    val circleSent: Set<String> get() = prefs.getStringSet(KEY_CIRCLE_SENT, null)?.toSet().orEmpty()
    val stationsSent: Set<String> get() = prefs.getStringSet(KEY_STATIONS_SENT, null)?.toSet().orEmpty()
    val circleLocated: Set<String> get() = prefs.getStringSet(KEY_CIRCLE_LOCATED, null)?.toSet().orEmpty()

    /** Those reached who were not yet sent the location. */
    fun owedTheLocation(reached: Set<String>): Set<String> = reached - circleLocated

    /**
     * Merges by union and skips the write when nothing is new. For example, stored {a,b} plus {b}
     * writes nothing, while plus {c} writes {a,b,c}.
     */
    private fun add(key: String, numbers: Set<String>) {
        if (eventId == null || numbers.isEmpty()) return
        val existing = prefs.getStringSet(key, null)?.toSet().orEmpty()
        if (existing.containsAll(numbers)) return
        // A fresh set is written; the one returned by getStringSet is never modified.
        prefs.edit().putStringSet(key, existing + numbers).commit()
    }

    fun clear() {
        // REMOVE the episode's keys, never clear() them all. The all-clear
        // message and the owed set are not episode state: they outlive
        // the episode that raised them, so the stand-down can still be
        // delivered after the episode is over.
        val editor = prefs.edit()
        // The key list is read before any removal, and the removals take effect only at commit.
        prefs.all.keys
            .filter { it !in ALL_CLEAR_KEYS }
            .forEach(editor::remove)
        editor.commit()
    }

    // --- The outstanding all-clear ---------------------------------

    val allClearMessage: String?
        get() = prefs.getString(KEY_ALL_CLEAR_MESSAGE, null)

    val allClearOwed: Set<String>
        get() = prefs.getStringSet(KEY_ALL_CLEAR_OWED, null)?.toSet().orEmpty()

    /** When the stand-down started owing. Set once, cleared with the owed list. */
    val allClearSince: Long
        get() = prefs.getLong(KEY_ALL_CLEAR_SINCE, 0L)

    /**
     * All-clear delivery is an OUTSTANDING OBLIGATION, not a fire-and-forget
     * at the moment of the tap. The message is persisted together with
     * the recipients it could not reach, in one commit. It stays until
     * every one of them has it.
     *
     * [nowMillis] is the moment this obligation begins to owe. It is written
     * only on the FIRST owing (when KEY_ALL_CLEAR_SINCE is absent) so repeated
     * calls do not reset it.
     */
    fun owesAllClear(message: String, numbers: Set<String>, nowMillis: Long) {
        // An empty set leaves any existing obligation, message included, untouched.
        if (numbers.isEmpty()) return
        // The message is replaced by the latest call, while owed numbers accumulate. Owing {a},
        // then {b} with a new message, leaves {a,b} with the new message.
        val editor = prefs.edit()
            .putString(KEY_ALL_CLEAR_MESSAGE, message)
            .putStringSet(KEY_ALL_CLEAR_OWED, allClearOwed + numbers)
        // Record the moment this obligation started, but only once:
        // a second owesAllClear() call must not reset it.
        if (!prefs.contains(KEY_ALL_CLEAR_SINCE)) {
            editor.putLong(KEY_ALL_CLEAR_SINCE, nowMillis)
        }
        editor.commit()
    }

    /**
     * Removes delivered numbers from the owed set. For example, owed {a,b} and delivered {a}
     * leaves {b}; delivering {b} then calls forgetAllClear.
     */
    fun allClearDelivered(numbers: Set<String>) {
        val remaining = allClearOwed
        if (remaining.isEmpty() || numbers.isEmpty()) return
        // No write when none of the delivered numbers were owed.
        if (remaining.none { it in numbers }) return
        val left = remaining - numbers
        if (left.isEmpty()) forgetAllClear()
        else prefs.edit().putStringSet(KEY_ALL_CLEAR_OWED, left).commit()
    }

    fun forgetAllClear() {
        // Also drop the since marker: once the obligation is gone
        // there is nothing left to time.
        prefs.edit()
            .remove(KEY_ALL_CLEAR_MESSAGE)
            .remove(KEY_ALL_CLEAR_OWED)
            .remove(KEY_ALL_CLEAR_SINCE)
            .commit()
    }

    private companion object {
        const val KEY_EVENT_ID = "event_id"
        const val KEY_KIND = "kind"
        const val KEY_STARTED_AT = "started_at"
        const val KEY_CIRCLE_SENT = "circle_sent"
        const val KEY_STATIONS_SENT = "stations_sent"
        const val KEY_CIRCLE_LOCATED = "circle_located"

        const val KEY_ALL_CLEAR_MESSAGE = "all_clear_message"
        const val KEY_ALL_CLEAR_OWED = "all_clear_owed"
        /** The moment (ms) at which the obligation first began to owe.
         *  Written once in owesAllClear and cleared with the obligation in forgetAllClear. */
        const val KEY_ALL_CLEAR_SINCE = "all_clear_since"
        /**
         * These keys are the ones clear() keeps.
         */
        val ALL_CLEAR_KEYS = setOf(KEY_ALL_CLEAR_MESSAGE, KEY_ALL_CLEAR_OWED, KEY_ALL_CLEAR_SINCE)
    }
}
