/*
 * Asks a circle member on Home to check in when the reminder interval they chose in settings has
 * passed since their last check-in. "I'm OK" records the check-in with the circle repository;
 * tapping the card opens the circle (its member list for an owner, the joined circle otherwise).
 * The prompt reports whether it is on screen.
 */
package com.peldetia.app

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.PeldetiaCheckInPhase
import com.peldetia.designsystem.components.PeldetiaCheckInToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The circle the user checks in with, whether they own it, and their last check-in. */
private class CheckInCircle(val householdId: String, val owner: Boolean, val lastCheckIn: Long?)

@Composable
fun HomeCheckInPrompt(
    repository: SafetyCircleRepository,
    userId: String?,
    settings: PeldetiaSettings,
    onOpen: (inCircle: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onVisibleChange: (Boolean) -> Unit = {},
) {
    val hours by settings.checkInReminderHours.collectAsState()
    val circle by produceState<CheckInCircle?>(null, userId) {
        value = userId?.let { uid ->
            runCatching {
                val owned = repository.getOwnedHouseholdId(uid)
                // Check-ins are part of Peldetia+, as on the circle page.
                val householdId = (owned ?: repository.getJoinedHouseholdId(uid))
                    ?.takeIf { repository.hasPeldetiaPlus(it) } ?: return@runCatching null
                CheckInCircle(householdId, owned != null, repository.getCheckIn(householdId, uid))
            }.getOrNull()
        }
    }
    var phase by remember { mutableStateOf(PeldetiaCheckInPhase.Idle) }
    var dismissed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val now = System.currentTimeMillis()
    val current = circle
    // Due when reminders are on and the last check-in (or none at all) is older than the interval.
    val due = current != null && hours > 0 &&
        (current.lastCheckIn == null || now - current.lastCheckIn >= hours * DateUtils.HOUR_IN_MILLIS)
    val visible = (due || phase != PeldetiaCheckInPhase.Idle) && !dismissed && !LocalPeldetiaEmergencyInProgress.current
    LaunchedEffect(visible) { onVisibleChange(visible) }
    PeldetiaCheckInToast(
        visible = visible,
        phase = phase,
        hoursSinceLast = current?.lastCheckIn?.let { (now - it) / DateUtils.HOUR_IN_MILLIS },
        onCheckIn = {
            val target = current ?: return@PeldetiaCheckInToast
            val uid = userId ?: return@PeldetiaCheckInToast
            phase = PeldetiaCheckInPhase.Sending
            scope.launch {
                phase = runCatching { repository.checkIn(target.householdId, uid) }
                    .fold({ PeldetiaCheckInPhase.Done }, { PeldetiaCheckInPhase.Failed })
                // A confirmed check-in stays up a moment, then the prompt leaves.
                if (phase == PeldetiaCheckInPhase.Done) {
                    delay(2_500)
                    dismissed = true
                }
            }
        },
        onLater = { dismissed = true },
        onOpen = { onOpen(current?.owner == true) },
        modifier = modifier,
    )
}
