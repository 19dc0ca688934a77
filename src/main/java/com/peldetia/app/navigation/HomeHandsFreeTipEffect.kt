/*
 * Decides whether Home should raise the hands-free tip, using a process-wide flag so the first
 * Home showing never qualifies. It returns early for a pending welcome tour, a tip already
 * recorded in settings, or wake-phrase use. It then waits 1.2 seconds and rechecks safety state
 * before setting the tip flag.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.notifications.FamilyAlert

import kotlinx.coroutines.delay

internal class HomeHandsFreeTipEffect(
    private val settings: PeldetiaSettings,
    private val homeInEmergency: Boolean,
    /** True while the welcome tour is still pending — never co-stack a tip then. */
    private val welcomeTourPending: State<Boolean>,
    private val homeWakePhrase: State<Boolean>,
    private val familyAlertList: State<List<FamilyAlert>>,
    private val celebrateSafeOnHome: MutableState<Boolean>,
    private val showHandsFreeTip: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The first Home composition this process only marks Home as shown;
        // the tip can only appear on a later return to Home.
        val first = homeShownSinceLaunch
        homeShownSinceLaunch = true
        if (!first) return
        if (welcomeTourPending.value) {
            // Welcome tour still on screen — only one bubble at a time.
            // The hands-free tip flag is not consumed here.
            return
        }
        if (settings.handsFreeTipShown) return
        // User already uses the wake phrase — no need for the tip.
        if (homeWakePhrase.value) return
        // The alert list and celebrate flag are read after this pause, so a bubble that appears
        // during it still blocks the tip; homeInEmergency is fixed when the object is constructed.
        delay(HANDS_FREE_TIP_DELAY_MILLIS)
        // A safety bubble (family alert / safe-call chip / emergency banner)
        // must stay the ONLY thing on screen — never co-stack the tip beside it.
        val safetyBubbleActive = familyAlertList.value.isNotEmpty() ||
            celebrateSafeOnHome.value || homeInEmergency
        if (safetyBubbleActive) return
        // Only sets the flag; nothing here records the tip as shown in settings.
        showHandsFreeTip.value = true
    }
}
