/*
 * Stores received alerts as one JSON array string in private SharedPreferences, each entry holding
 * an event id, an optional owner name and a receipt time. add and remove rewrite the whole array,
 * current reads it back newest first without entries older than a day, and alerts re-emits that
 * view whenever the array key is written. The age cutoff is applied when reading, so expired
 * entries stay stored until the next add drops them.
 */
package com.peldetia.core.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable local list of emergency-owner alerts received by this device.
 */
class FamilyAlertInbox(
    context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun current(): List<FamilyAlert> {
        // A negative age, from a timestamp ahead of the clock, falls outside 0..MAX_AGE_MILLIS and
        // is hidden too.
        val now = clock()
        return read()
            .filter { now - it.receivedAtEpochMillis in 0..MAX_AGE_MILLIS }
            .sortedByDescending { it.receivedAtEpochMillis }
    }

    fun alerts(): Flow<List<FamilyAlert>> = callbackFlow {
        // A null key means the preferences were cleared.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == KEY_ALERTS) trySend(current())
        }
        // The listener is registered before the first send, so a write landing in between still
        // triggers an emission.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(current())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    @Synchronized
    fun add(eventId: String, ownerName: String?) {
        val stored = read()
        val existing = stored.firstOrNull { it.eventId == eventId }
        // A repeat of the same event keeps its first receipt time, and keeps its earlier name when
        // the new one is blank or null, so re-delivery does not extend the one-day window.
        val updated = (stored.filterNot { it.eventId == eventId } + FamilyAlert(
            eventId = eventId,
            ownerName = ownerName?.takeIf(String::isNotBlank) ?: existing?.ownerName,
            receivedAtEpochMillis = existing?.receivedAtEpochMillis ?: clock(),
        )).filter { clock() - it.receivedAtEpochMillis <= MAX_AGE_MILLIS }
        write(updated)
    }

    @Synchronized
    fun remove(eventId: String) {
        write(read().filterNot { it.eventId == eventId })
    }

    // Any parse error, such as one entry missing eventId or receivedAt, makes the whole list read
    // as empty.
    private fun read(): List<FamilyAlert> = runCatching {
        val array = JSONArray(prefs.getString(KEY_ALERTS, "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(FamilyAlert(
                    eventId = item.getString("eventId"),
                    ownerName = item.takeIf { it.has("ownerName") }?.optString("ownerName")?.takeIf(String::isNotBlank),
                    receivedAtEpochMillis = item.getLong("receivedAt"),
                ))
            }
        }
    }.getOrDefault(emptyList())

    private fun write(alerts: List<FamilyAlert>) {
        val array = JSONArray()
        alerts.forEach { alert ->
            array.put(JSONObject()
                .put("eventId", alert.eventId)
                .put("receivedAt", alert.receivedAtEpochMillis)
                .apply { alert.ownerName?.let { put("ownerName", it) } })
        }
        // commit writes synchronously, and changing the alerts key is what wakes the listener set
        // up in alerts.
        prefs.edit().putString(KEY_ALERTS, array.toString()).commit()
    }

    companion object {
        const val MAX_AGE_MILLIS: Long = 24 * 60 * 60 * 1000
        private const val PREFERENCES = "peldetia_family_alerts"
        private const val KEY_ALERTS = "alerts"
    }
}
