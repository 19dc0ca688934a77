package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.VoiceTeachScreen

/**
 * The voice-teaching entry. Line checks and enrollment run through the
 * controller's VoiceId; a successful enrollment turns Voice ID on.
 */
internal fun VoiceTeachEntry(
    isMicPermitted: () -> Boolean,
    voiceIdController: VoiceIdController,
    settings: PeldetiaSettings,
    onOpenAppSettings: () -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    VoiceTeachScreen(
        micPermitted = isMicPermitted(),
        usableLine = voiceIdController.voiceId::usableLine,
        onLearn = { lines ->
            val ok = voiceIdController.voiceId.enroll(lines)
            if (ok) settings.setVoiceIdEnabled(true)
            ok
        },
        onOpenSystemSettings = onOpenAppSettings,
        onBack = { navController.popBackStack() },
        onDone = { navController.popBackStack() },
    )
}
