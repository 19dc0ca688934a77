/*
 * Builds the voice settings destination. It collects the wake-phrase and Voice-ID settings and the
 * controller's download and enrollment flows as Compose state, and folds them into one
 * VoiceIdStatus for VoiceSettingsScreen. Setting up Voice ID navigates single-top to the teaching
 * route, and back pops the stack. The status is recomputed from the latest collected values on
 * each recomposition.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.VoiceIdSection
import com.peldetia.app.screens.settings.VoiceIdStatus
import com.peldetia.app.screens.settings.VoiceSettingsScreen

/**
 * Voice settings entry. Derives the Voice-ID status from the live
 * [VoiceIdController] download and enrollment state and feeds
 * [VoiceSettingsScreen].
 */
internal fun VoiceSettingsEntry(
    settings: PeldetiaSettings,
    voiceIdController: VoiceIdController,
    navController: NavHostController,
    isMicPermitted: () -> Boolean,
    companionAiAvailable: Boolean,
    onOpenAppSettings: () -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val wakePhraseEnabled by settings.wakePhraseEnabled.collectAsState()
    val voiceIdEnabled by settings.voiceIdEnabled.collectAsState()
    val download by voiceIdController.download.collectAsState()
    val enrolled by voiceIdController.enrolled.collectAsState()
    val modelPresent = voiceIdController.modelReady() ||
        download == VoiceIdController.Download.JustFinished
    val progress = download as? VoiceIdController.Download.Running
    val voiceIdStatus = when {
        // Sizes are shown in megabytes.
        progress != null -> VoiceIdStatus.Downloading(
            (progress.downloaded / 1_000_000L).toInt(),
            (progress.total / 1_000_000L).toInt(),
        )
        // Order matters here. A running download wins, so the screen shows NotSetUp only when no
        // download is running and the model is absent. Sizes are truncated to whole megabytes:
        // 52,400,000 of 120,000,000 bytes gives Downloading(52, 120). modelPresent is also true
        // while download is JustFinished.
        !modelPresent -> VoiceIdStatus.NotSetUp
        // Once the model is present, enrollment alone chooses between KnowsYourVoice and
        // ReadyToTeach.
        enrolled -> VoiceIdStatus.KnowsYourVoice
        else -> VoiceIdStatus.ReadyToTeach
    }
    val onSetUpVoiceId: () -> Unit = {
        navController.navigate(PeldetiaDestination.SettingsVoiceTeach.route) { launchSingleTop = true }
    }
    VoiceSettingsScreen(
        wakePhraseEnabled = wakePhraseEnabled,
        onWakePhraseChange = settings::setWakePhraseEnabled,
        micPermitted = isMicPermitted(),
        smartRepliesConfigured = companionAiAvailable,
        onOpenSystemSettings = onOpenAppSettings,
        onBack = { navController.popBackStack() },
        // The Voice ID section only appears where the device supports it.
        voiceIdCard = if (voiceIdController.supported) {{
            // The section gets the derived status and also the raw modelPresent and enrolled flags
            // and the controller itself.
            VoiceIdSection(
                status = voiceIdStatus,
                modelPresent = modelPresent,
                enrolled = enrolled,
                onSetUp = onSetUpVoiceId,
                enabled = voiceIdEnabled,
                onEnabledChange = settings::setVoiceIdEnabled,
                controller = voiceIdController,
            )
        }} else null,
    )
}
