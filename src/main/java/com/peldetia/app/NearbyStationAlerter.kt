/*
 * Sends one SMS alert per distinct phone key and follows it through send results, delivery reports
 * and retries. A call to alert or alertTo stores an Undelivered record, and attempt checks
 * permission, SIM and budget before send registers one-off broadcast receivers. Those receivers,
 * or a main-looper timeout, end in mark or failed, which publish state through the two StateFlows.
 * The record map and the counters inside send are plain mutable state shared by the callers, the
 * receiver callbacks and the Handler timeouts. Nothing retries by itself: a caller must invoke
 * retryDue, using hasRetryPending to know when to keep doing so.
 */
package com.peldetia.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.peldetia.core.permissions.PermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.places.NearbyAlertState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sends nearby-station alerts by SMS. Tracks each number's send state in
 * [states] and carrier delivery reports in [delivered], and retries failed
 * sends with a backoff, rotating through the available SIMs.
 */
class NearbyStationAlerter(
    private val context: Context,
    private val permissionChecker: PermissionChecker,
    private val smsManager: SmsManager? = runCatching { defaultSmsManager(context) }.getOrNull(),
    // Further SIMs to rotate through after a send fails.
    private val otherSims: () -> List<SmsManager> = {
        runCatching { otherSimManagers(context) }.getOrDefault(emptyList())
    },
    private val now: () -> Long = System::currentTimeMillis,
    // Optional cap on the SMS segments that may be sent.
    private val smsBudget: SmsBudget? = null,
    private val reservedSmsParts: () -> Int = { 0 },
) {
    // Keyed by the key passed to alertTo. Every write replaces the whole map, so collectors always
    // receive a new value.
    private val _states = MutableStateFlow<Map<String, NearbyAlertState>>(emptyMap())

    // Uses the same keys as the state map. An entry is removed on a clean send, when retrying is
    // no longer worthwhile, or by reset and stopRetrying; once it is gone, failed only marks the
    // state.
    private val undelivered = mutableMapOf<String, Undelivered>()

    // Numbers for which the carrier reported every part as delivered.
    private val _delivered = MutableStateFlow<Set<String>>(emptySet())
    val delivered: StateFlow<Set<String>> = _delivered.asStateFlow()

    val states: StateFlow<Map<String, NearbyAlertState>> = _states.asStateFlow()

    // Runs the timeouts for send results and delivery reports.
    private val resultTimeouts = Handler(Looper.getMainLooper())

    /** The SIM whose turn it is to send [pending], or null while there is none. */
    private fun simFor(pending: Undelivered): SmsManager? {
        // The default SIM comes first and the list is rebuilt on every call. For example, simTurn
        // 3 with two SIMs picks index 1, the first of the other SIMs.
        val sims = listOfNotNull(smsManager) + otherSims()
        return if (sims.isEmpty()) null else sims[pending.simTurn % sims.size]
    }

    fun reset() {
        _states.value = emptyMap()
        _delivered.value = emptySet()
        undelivered.clear()
    }

    /**
     * Retries the pending messages that are due.
     *
     * [inService] = true means the phone has just regained service, so messages
     * that failed for lack of signal are retried at once. False means it is
     * still out of service, so failed messages wait. Null gives no hint: only
     * the backoff applies.
     */
    fun retryDue(inService: Boolean?) {
        val now = now()
        // The loop iterates over a copy because entries are removed from the map during it.
        for ((number, pending) in undelivered.toList()) {
            val state = _states.value[number]
            // Entries that are Sending or Sent are skipped here; their outcome comes from the
            // receivers or the timeout.
            if (
                state != NearbyAlertState.Failed &&
                state != NearbyAlertState.NoPermission
            ) continue

            if (!stillWorthTrying(pending, now)) {
                undelivered.remove(number)
                continue
            }

            // NoPermission entries fall through on every call, ignoring service and dueAt, because
            // attempt checks the permission again first.
            if (state == NearbyAlertState.Failed) {
                // Without service there is no point in sending. A message that
                // failed for lack of signal goes out as soon as service returns;
                // anything else waits for its backoff.
                if (inService == false) continue
                // For example, with inService true and lastError RESULT_ERROR_NO_SERVICE, the
                // message is sent even though dueAt is still in the future.
                val outsideGrid = inService == true &&
                    pending.lastError in NO_SIGNAL_ERRORS
                if (!outsideGrid && now < pending.dueAt) continue
            }
            attempt(number, pending)
        }
    }

    /** Whether any pending message is still worth retrying. */
    fun hasRetryPending(): Boolean {
        val now = now()
        // With nothing pending, the caller can stop calling retryDue.
        if (undelivered.isEmpty()) return false
        for ((number, pending) in undelivered) {
            val state = _states.value[number]
            if (
                (
                    state == NearbyAlertState.Failed ||
                    state == NearbyAlertState.NoPermission
                ) &&
                stillWorthTrying(pending, now)
            ) return true
        }
        return false
    }

    /**
     * Whether a pending message is still within its time and attempt limits
     * and wasn't refused for exceeding the sending limit.
     */
    private fun stillWorthTrying(pending: Undelivered, now: Long): Boolean =
        now - pending.firstTriedAt <= GIVE_UP_AFTER_MILLIS &&
            pending.sends < MAX_SEND_ATTEMPTS &&
            pending.lastError != SmsManager.RESULT_ERROR_LIMIT_EXCEEDED

    /** Stops retrying, keeping the states already shown in [states]. */
    fun stopRetrying() {
        // Sends still in flight keep their receivers, but a later failure finds no record, so it
        // is marked Failed and never rescheduled.
        undelivered.clear()
    }

    /** Marks numbers that were already sent to earlier as sent. */
    fun restoreSent(numbers: Collection<String>) {
        // Overwrites any existing state for these numbers. Because alertTo skips keys already
        // present, restored numbers are not sent to again until reset.
        _states.value += numbers.associateWith { NearbyAlertState.Sent }
    }

    /** [alertTo] each number once, skipping numbers with the same [phoneKey]. */
    fun alert(numbers: List<String>, message: String) {
        val seen = mutableSetOf<String>()
        // seen.add returns false for a repeated phoneKey, so only the first number with each key
        // is kept.
        for (number in numbers.filter { seen.add(phoneKey(it)) }) {
            alertTo(number, number, message)
        }
    }

    fun alertTo(key: String, destination: String, message: String) {
        // Skips any key already in the state map in any state, Failed included. A failed alert is
        // therefore resumed only by retryDue, never restarted here.
        if (_states.value.keys.any { phoneKey(it) == phoneKey(key) }) return
        val pending = Undelivered(
            destination = destination,
            message = message,
            firstTriedAt = now(),
            sends = 0,
            dueAt = 0L,
            lastError = null,
            simTurn = 0
        )
        // The record is stored before the attempt because failed and the receivers look it up by
        // key.
        undelivered[key] = pending
        attempt(key, pending)
    }

    /** One send attempt through the SIM whose turn it is. */
    private fun attempt(key: String, pending: Undelivered) {
        val sim = simFor(pending)
        // The permission check comes before the SIM check. A missing permission leaves sends and
        // dueAt untouched, so it uses up no attempts.
        if (permissionChecker.currentState(Manifest.permission.SEND_SMS) != PermissionState.Granted) {
            mark(key, NearbyAlertState.NoPermission)
            return
        }
        if (sim == null) {
            // A null code is not a no-signal error, so simTurn advances. Since sends is still 0,
            // the backoff shift is clamped to 0, giving 30 s.
            failed(key, errorCode = null)
            return
        }
        val parts = sim.divideMessage(pending.message)

        val keepFreeSegments = reservedSmsParts()
        if (smsBudget != null && !smsBudget.take(parts.size, keepFreeSegments)) {
            // Over budget: not counted as a send; retried once the budget has room.
            pending.lastError = OVER_BUDGET
            // The retry time comes from the budget instead of the backoff, and simTurn is not
            // advanced.
            pending.dueAt = smsBudget.roomAt(parts.size, keepFreeSegments)
            mark(key, NearbyAlertState.Failed)
            return
        }
        // Counted before sending, so failed bases its backoff on the attempts made. After the
        // fourth send, stillWorthTrying returns false.
        pending.sends += 1
        send(sim, key, pending.destination, parts)
    }

    /**
     * Marks [key] as failed and schedules its retry. The backoff doubles from
     * [FIRST_RETRY_MILLIS] up to [MAX_RETRY_MILLIS]; errors other than no signal
     * and over budget move on to the next SIM.
     */
    private fun failed(key: String, errorCode: Int?) {
        val pending = undelivered[key]
        if (pending != null) {
            pending.lastError = errorCode
            if (errorCode !in NO_SIGNAL_ERRORS && errorCode != OVER_BUDGET) {
                pending.simTurn += 1
            }
            // The shift is sends minus one, clamped to 0..2: one send gives 30 s, two give 60 s,
            // three or more give 120 s, which the cap also bounds.
            val backoff = (FIRST_RETRY_MILLIS shl (pending.sends - 1).coerceIn(0, 2))
                .coerceAtMost(MAX_RETRY_MILLIS)
            pending.dueAt = now() + backoff
        }
        mark(key, NearbyAlertState.Failed)
    }

    private fun send(
        sim: SmsManager,
        number: String,
        destination: String,
        parts: ArrayList<String>
    ) {
        // A random suffix gives each send its own action, so receivers from overlapping sends
        // never see each other's results.
        val sentAction = "$SEND_RESULT_ACTION.${UUID.randomUUID()}"
        // The sent receiver counts one broadcast per part and keeps the code of the first part
        // that failed.
        var remaining = parts.size
        var firstError: Int? = null
        var anyFailed = false
        var answered = false

        val sentReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // Whichever finishes first, the last part's result, the timeout or a thrown send,
                // sets answered so the others do nothing.
                if (answered) return
                if (resultCode != Activity.RESULT_OK) {
                    if (!anyFailed) firstError = resultCode
                    anyFailed = true
                }
                remaining -= 1
                if (remaining <= 0) {
                    answered = true
                    if (anyFailed) failed(number, firstError)
                    else {
                        undelivered.remove(number)
                        mark(number, NearbyAlertState.Sent)
                    }
                    runCatching { context.unregisterReceiver(this) }
                }
            }
        }

        ContextCompat.registerReceiver(
            context,
            sentReceiver,
            IntentFilter(sentAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        for (i in parts.indices) {
            sentIntents += PendingIntent.getBroadcast(
                context,
                i,
                Intent(sentAction).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Delivery reports: the number counts as delivered once every part
        // has been reported delivered.
        val deliveredAction = "$DELIVERED_ACTION.${UUID.randomUUID()}"
        var partsToArrive = parts.size
        val deliveredReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // A part reported as not delivered does not count down, so such a number never
                // becomes delivered. Its receiver then stays registered until the timeout below.
                if (resultCode == Activity.RESULT_OK) partsToArrive -= 1
                if (partsToArrive <= 0) {
                    _delivered.value += number
                    runCatching { context.unregisterReceiver(this) }
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            deliveredReceiver,
            IntentFilter(deliveredAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        for (i in parts.indices) {
            deliveredIntents += PendingIntent.getBroadcast(
                context,
                i + 1000,
                Intent(deliveredAction).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // Removes the delivery receiver after 30 minutes whether or not all parts arrived.
        // runCatching absorbs the error if it was already unregistered.
        resultTimeouts.postDelayed({
            runCatching { context.unregisterReceiver(deliveredReceiver) }
        }, DELIVERY_WAIT_MILLIS)

        // Marked before sending so that a failure thrown synchronously, which marks Failed, is the
        // state left in place.
        mark(number, NearbyAlertState.Sending)
        // If not every part has reported within 60 s, the send counts as failed with no error
        // code.
        resultTimeouts.postDelayed({
            if (!answered) {
                answered = true
                runCatching { context.unregisterReceiver(sentReceiver) }
                failed(number, null)
            }
        }, SEND_RESULT_TIMEOUT_MILLIS)

        // A thrown exception counts as a failure with no code. The delivery receiver stays
        // registered until its own timeout.
        runCatching { sim.sendMultipartTextMessage(destination, null, parts, sentIntents, deliveredIntents) }
            .onFailure {
                if (!answered) {
                    answered = true
                    runCatching { context.unregisterReceiver(sentReceiver) }
                    failed(number, null)
                }
            }
    }

    // Adding the pair replaces any previous state for the number and emits a new map.
    internal fun mark(number: String, state: NearbyAlertState) {
        _states.value = _states.value + (number to state)
    }

    // The mutable retry record for one key. attempt, failed and the receivers update it in place,
    // so all of them see the latest sends, dueAt, lastError and simTurn.
    private class Undelivered(
        val destination: String,
        val message: String,
        val firstTriedAt: Long,
        var sends: Int = 0,
        // Earliest time of the next retry.
        var dueAt: Long = 0L,
        var lastError: Int? = null,
        var simTurn: Int = 0,
    )

    // Both the give-up window and the delivery wait are 30 minutes, and the backoff runs from 30 s
    // to 2 minutes.
    private companion object {
        const val SEND_RESULT_ACTION = "com.peldetia.app.NEARBY_STATION_SMS_SENT"
        const val DELIVERED_ACTION = "com.peldetia.app.NEARBY_STATION_SMS_DELIVERED"
        const val DELIVERY_WAIT_MILLIS = 1800000L
        const val FIRST_RETRY_MILLIS = 30000L
        const val GIVE_UP_AFTER_MILLIS = 1800000L
        const val MAX_RETRY_MILLIS = 120000L
        const val MAX_SEND_ATTEMPTS = 4
        /**
         * Stored in lastError to mark a refusal by the budget. failed does not rotate the SIM for
         * it, and retryDue waits for the dueAt the budget gave.
         */
        const val OVER_BUDGET = -1001
        const val SEND_RESULT_TIMEOUT_MILLIS = 60000L

        /**
         * Send errors that mean there is no signal: retried as soon as service
         * returns, on the same SIM.
         */
        val NO_SIGNAL_ERRORS = setOf(
            SmsManager.RESULT_ERROR_NO_SERVICE,
            SmsManager.RESULT_ERROR_RADIO_OFF,
        )
    }
}
