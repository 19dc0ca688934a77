/*
 * Checks NearbyStationAlerter, which texts a list of numbers through the SMS manager and publishes
 * a map of NearbyAlertState for each number. It also checks SmsBudget, which limits the parts sent
 * within a time window and keeps its count in SharedPreferences. The alerter charges the budget
 * for what it sends. For each text it registers one receiver for the carrier's sent report, and a
 * RESULT_OK broadcast to that receiver moves the number's state from Sending to Sent. The budget
 * test drives an injected clock across the window, then builds a second budget over the same
 * preferences to show that the count carries over.
 */
package com.peldetia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequestHistory
import com.peldetia.core.places.NearbyAlertState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NearbyStationAlerterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val checker = AndroidPermissionChecker(app, null, object : PermissionRequestHistory {
        override fun hasRequestedBefore(permission: String) = true
        override fun markRequested(permission: String) = Unit
    })
    /**
     * The tests here and the budget test all use the "peldetia_sms_budget" preferences file.
     * Robolectric resets application state between tests, so each test starts with LIMIT_PARTS
     * free.
     */
    private val budget = SmsBudget(app.getSharedPreferences("peldetia_sms_budget", Context.MODE_PRIVATE))

    @Test fun alertTextsEachNumberOnceChargesTheBudgetAndIsSentOnTheSentReport() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val alerter = NearbyStationAlerter(app, checker, smsBudget = budget)

        // The first two are one number in two spellings.
        alerter.alert(listOf("0917 123 4567", "+63 917 123 4567", "09181112222"), "Help at the market")

        // The shadow keeps only the last multipart send, so its destination is the third number.
        // The two spellings of the first number become a single key, the first spelling given, so
        // the states map has two entries.
        val sms = shadowOf(defaultSmsManager(app)).lastSentMultipartTextMessageParams
        assertEquals("09181112222", sms.destinationAddress)
        assertEquals(listOf("Help at the market"), sms.parts)
        // Two texts of one part each leave LIMIT_PARTS - 2.
        assertEquals(SmsBudget.LIMIT_PARTS - 2, budget.available())
        assertEquals(
            mapOf("0917 123 4567" to NearbyAlertState.Sending, "09181112222" to NearbyAlertState.Sending),
            alerter.states.value,
        )

        // The carrier's sent report for each text, one receiver per send.
        val sentActions = shadowOf(app).registeredReceivers
            .map { it.intentFilter.getAction(0) }
            .filter { it.startsWith("com.peldetia.app.NEARBY_STATION_SMS_SENT.") }
        // One receiver matches per distinct number, each with its own action suffix after the
        // shared prefix.
        assertEquals(2, sentActions.size)
        sentActions.forEach { action ->
            app.sendOrderedBroadcast(Intent(action).setPackage(app.packageName), null, null, null, Activity.RESULT_OK, null, null)
        }
        ShadowLooper.idleMainLooper()

        assertEquals(setOf(NearbyAlertState.Sent), alerter.states.value.values.toSet())
    }

    @Test fun withoutSendSmsNothingIsSentAndTheStateIsNoPermission() {
        val alerter = NearbyStationAlerter(app, checker, smsBudget = budget)

        // SEND_SMS is never granted in this test.
        alerter.alert(listOf("09181112222"), "Help")

        assertEquals(mapOf("09181112222" to NearbyAlertState.NoPermission), alerter.states.value)
        assertNull(shadowOf(defaultSmsManager(app)).lastSentMultipartTextMessageParams)
        // Nothing was sent, so the budget is untouched.
        assertEquals(SmsBudget.LIMIT_PARTS, budget.available())
    }

    @Test fun budgetKeepsTheReserveAndFreesPartsAfterTheWindowAcrossRestarts() {
        // The lambdas read the var now, so moving it moves the clock of both budget instances.
        var now = 1_000_000L
        val prefs = app.getSharedPreferences("peldetia_sms_budget", Context.MODE_PRIVATE)
        val first = SmsBudget(prefs) { now }
        // Taking 25 parts leaves 5, since 30 - 25 = 5.
        assertEquals(true, first.take(25))
        // 5 parts left: 3 more would leave 2, less than the 3 kept free for the circle.
        assertEquals(false, first.take(3, keepFree = 3))
        // Three parts with three kept free need 6 of the 5 left. roomAt therefore gives the moment
        // the 25 parts taken at now fall out of the window.
        assertEquals(now + SmsBudget.WINDOW_MILLIS, first.roomAt(3, keepFree = 3))

        now += SmsBudget.WINDOW_MILLIS - 1
        // The new instance reads the 25 parts from the preferences. One millisecond before the
        // window ends, 5 are still available; at the window's exact end all LIMIT_PARTS are free.
        val restarted = SmsBudget(prefs) { now }
        assertEquals(5, restarted.available())
        now += 1
        assertEquals(SmsBudget.LIMIT_PARTS, restarted.available())
        // partsFor counts by content, not by length alone: 200 'x' and only 71 'ñ' each need two
        // parts.
        assertEquals(2, SmsBudget.partsFor("x".repeat(200)))
        assertEquals(2, SmsBudget.partsFor("ñ".repeat(71)))
    }
}
