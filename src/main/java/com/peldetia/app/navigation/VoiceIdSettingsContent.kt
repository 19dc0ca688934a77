/*
 * Feeds the voice ID settings card its status and turns the card's enable, disable, teach, forget
 * and remove-model actions into writes to PeldetiaSettings and calls on VoiceIdController. The forget
 * and remove-model callbacks are remembered per controller, so they stay the same objects across
 * recompositions.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.peldetia.app.VoiceIdController
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.app.screens.settings.VoiceIdSettingsCard
import com.peldetia.app.screens.settings.VoiceIdStatus

internal class VoiceIdSettingsContent(
    private val voiceIdStatus: VoiceIdStatus,
    private val modelReady: Boolean,
    private val settings: PeldetiaSettings,
    private val voiceIdController: VoiceIdController,
    private val enrolled: State<Boolean>,
    private val teach: () -> Unit,
    private val voiceIdEnabled: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the State here subscribes this composable, so toggling voiceIdEnabled recomposes
        // the card. enrolled is read inside onEnable instead, which gives its value at tap time.
        val enabled = voiceIdEnabled.value
        // Enabling marks the offer as shown, then starts the model download if the model
        // is missing, or starts teaching if the model is ready and no voice is enrolled yet.
        VoiceIdSettingsCard(
            enabled = enabled,
            status = voiceIdStatus,
            modelOnPhone = modelReady,
            onTurnOn = {
                settings.setVoiceIdEnabled(true)
                settings.setVoiceIdOfferShown()
                if (!modelReady) {
                    // modelReady is a constructor value, so this check uses whatever was passed in
                    // when the instance was created.
                    voiceIdController.startDownload()
                } else if (!enrolled.value) {
                    teach()
                }
            },
            onTurnOff = { settings.setVoiceIdEnabled(false) },
            onTeach = teach,
            onForget = remember(voiceIdController) { VoiceIdForgetFunction(voiceIdController) },
            onRemoveModel = remember(voiceIdController) { VoiceIdRemoveModelFunction(voiceIdController) },
        )
    }
}
