/*
 * Shows the home-screen voice-ID banner from three inputs: the controller's download state, the
 * enrolled flag in settings and the emergency flag read from the composition. The download state
 * picks one of four banner variants. Only the Idle variant also waits on a local flag that a keyed
 * effect sets after a delay. Button taps call the controller or settings, which change the
 * observed state and recompose into another variant.
 */
package com.peldetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.designsystem.components.PeldetiaVoiceBanner
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import kotlinx.coroutines.delay

/**
 * Top banner for the voice-ID feature: the one-time offer, download progress,
 * the "ready to learn" prompt after a download and the download failure.
 * Every banner stays down while an emergency is in progress or while another
 * prompt is [blocked] on screen.
 */
@Composable
fun HomeVoicePrompt(
    controller: VoiceIdController,
    settings: PeldetiaSettings,
    /** True while any other prompt is on screen: never stack onboarding prompts. */
    blocked: Boolean,
    onSetUp: () -> Unit,
    onTeach: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the download state, so every transition recomposes this
    // function and switches the branch below.
    val download = controller.download.collectAsState().value
    val enrolled = settings.voiceIdEnabled.collectAsState().value
    val hidden = LocalPeldetiaEmergencyInProgress.current

    // The once-only offer waits a beat after it becomes due and never shows
    // while another prompt or an emergency is on screen. Either answer sets
    // voiceIdOfferShown, so it never asks again.
    var offerVisible by remember { mutableStateOf(false) }
    // Once the user enrolls, the offer is marked shown or a download leaves Idle, this turns false
    // and the effect below hides the offer.
    val offerDue = controller.supported &&
        !enrolled &&
        !settings.voiceIdOfferShown &&
        download is VoiceIdController.Download.Idle
    // Keying on all three inputs restarts the effect whenever one changes, and cancels a pending
    // delay, so a stale wait can never show the offer late.
    LaunchedEffect(offerDue, blocked, hidden) {
        // Reset first, so a restart hides the offer at once instead of leaving it up while the new
        // checks run.
        offerVisible = false
        if (!offerDue || blocked || hidden) return@LaunchedEffect
        // If any key changes during this 1.4 second wait, the coroutine is cancelled and the offer
        // is not set visible.
        delay(1_400)
        offerVisible = true
    }

    // Any banner is suppressed during an emergency or while another prompt shows.
    val covered = hidden || blocked

    when (val state = download) {
        is VoiceIdController.Download.JustFinished -> PeldetiaVoiceBanner(
            visible = !covered,
            title = "Ready to learn your voice",
            message = "Read three short lines and I'll know it's you on a call.",
            progress = null,
            primaryLabel = "Teach her",
            onPrimary = { controller.dismissBanner(); onTeach() },
            secondaryLabel = "Later",
            onSecondary = controller::dismissBanner,
            modifier = modifier,
        )

        is VoiceIdController.Download.Running -> {
            // The check avoids dividing by a zero total. For example, 15,000,000 of 30,000,000
            // bytes gives 0.5, while a total of 0 gives null.
            val fraction = if (state.total > 0) state.downloaded.toFloat() / state.total else null
            // Integer division by decimal megabytes truncates, so 1,999,999 bytes reads as 1 MB.
            fun toMb(bytes: Long) = (bytes / 1_000_000).toInt()
            PeldetiaVoiceBanner(
                visible = !covered,
                title = "Downloading Peldetia's voice helper",
                message = "${toMb(state.downloaded)} of ${toMb(state.total)} MB. Keep " +
                    "using Peldetia; I'll tell you when it's ready.",
                progress = fraction,
                primaryLabel = null,
                onPrimary = {},
                secondaryLabel = "Cancel",
                onSecondary = controller::cancelDownload,
                modifier = modifier,
            )
        }

        is VoiceIdController.Download.Failed -> PeldetiaVoiceBanner(
            visible = !covered,
            title = "The download stopped",
            message = state.message,
            progress = null,
            primaryLabel = "Try again",
            onPrimary = controller::startDownload,
            secondaryLabel = "Later",
            onSecondary = controller::dismissBanner,
            modifier = modifier,
        )

        // This is the only branch gated on offerVisible. The other branches show whenever they are
        // not covered.
        VoiceIdController.Download.Idle -> PeldetiaVoiceBanner(
            visible = offerVisible && !covered,
            title = "New: Peldetia can learn your voice",
            message = "So on a call she answers only you. Optional, about 30 MB, " +
                "and your voice stays on this phone.",
            progress = null,
            primaryLabel = "Set up",
            // Either answer retires the offer so it is not asked again.
            onPrimary = { offerVisible = false; settings.setVoiceIdOfferShown(); onSetUp() },
            secondaryLabel = "Later",
            onSecondary = { offerVisible = false; settings.setVoiceIdOfferShown() },
            modifier = modifier,
        )
    }
}
