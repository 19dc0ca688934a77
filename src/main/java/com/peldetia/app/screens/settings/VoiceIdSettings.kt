/*
 * Draws the voice recognition settings card from state the caller owns: enabled, status and
 * modelOnPhone come in, and each user choice goes back out through a callback. The composable
 * keeps only two local flags, and each one opens a confirmation dialog. The card does not change
 * enabled or status itself, so the caller must update them after onTurnOn, onForget or
 * onRemoveModel before the card looks different. Each dialog clears its flag before it calls back,
 * so the dialog closes whatever the callback then does.
 */
package com.peldetia.app.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.peldetia.app.VoiceIdController
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.components.PeldetiaDialogLink
import com.peldetia.designsystem.components.PeldetiaRoomDialog

/**
 * "Recognize my voice" settings card.
 *
 * Turning it on first asks for consent in a dialog; turning it off calls
 * [onTurnOff] directly. While on, the card shows the next step for [status]
 * (download, teach, teach again). Forgetting a taught voice is confirmed in a
 * dialog; otherwise, if the voice helper is on the phone, it can be removed.
 */
@Composable
fun VoiceIdSettingsCard(
    enabled: Boolean,
    status: VoiceIdStatus,
    modelOnPhone: Boolean,
    onTurnOn: () -> Unit,
    onTurnOff: () -> Unit,
    onTeach: () -> Unit,
    onForget: () -> Unit,
    onRemoveModel: () -> Unit,
) {
    // Set by switching the toggle on, so onTurnOn runs only after the consent dialog's primary
    // button. Dismissing the dialog or tapping "Not now" leaves enabled untouched.
    var askingConsent by remember { mutableStateOf(false) }
    // Kept with remember, so both flags start false again if the card leaves composition and comes
    // back.
    var confirmingForget by remember { mutableStateOf(false) }

    SettingsCard {
        // checked follows enabled and not the tap, so the switch stays off until the caller sets
        // enabled after onTurnOn. Switching off skips any dialog.
        SettingsToggleRow(
            label = "Recognize my voice",
            detail =
                "On a voice call, Peldetia answers only you and knows it's you. " +
                    "Help words like \"tulong\" are always answered, from anyone, " +
                    "and nothing is held back during an emergency.",
            checked = enabled,
            onCheckedChange = { on -> if (on) askingConsent = true else onTurnOff() },
            leadingIcon = PeldetiaIcons.microphone,
        )

        // The status step rows appear only while enabled is true.
        if (enabled) {
            SettingsDivider()
            // The when covers every VoiceIdStatus case. Downloading prints its numbers as given,
            // with no rounding or bounds check: downloadedMb 12 and totalMb 30 read "12 of 30
            // MB.".
            when (status) {
                // This row calls onTurnOn directly and never opens the consent dialog.
                VoiceIdStatus.NotSetUp ->
                    SettingsActionRow(
                        label = "Download the voice helper",
                        detail = "About 30 MB, once. Wi-Fi is best.",
                        onClick = onTurnOn,
                        helpIcon = PeldetiaIcons.settingsVoice,
                    )
                is VoiceIdStatus.Downloading ->
                    SettingsFact(
                        label = "Downloading the voice helper",
                        value =
                            "${status.downloadedMb} of ${status.totalMb} MB. " +
                                "You can keep using Peldetia meanwhile.",
                        helpIcon = PeldetiaIcons.settingsVoice,
                    )
                // ReadyToTeach and KnowsYourVoice both lead to onTeach and differ only in their
                // wording.
                VoiceIdStatus.ReadyToTeach ->
                    SettingsActionRow(
                        label = "Teach Peldetia your voice",
                        detail = "Read three short lines out loud. About 20 seconds.",
                        onClick = onTeach,
                        helpIcon = PeldetiaIcons.microphone,
                    )
                VoiceIdStatus.KnowsYourVoice ->
                    SettingsActionRow(
                        label = "Teach her again",
                        detail =
                            "She knows your voice. " +
                                "Teach her again if she gets it wrong.",
                        onClick = onTeach,
                        helpIcon = PeldetiaIcons.microphone,
                    )
            }
        }

        // This block ignores enabled, so it still shows after the toggle is off. KnowsYourVoice
        // wins over modelOnPhone: for example, ReadyToTeach with modelOnPhone true shows "Remove
        // the voice helper".
        if (status == VoiceIdStatus.KnowsYourVoice || modelOnPhone) {
            SettingsDivider()
            if (status == VoiceIdStatus.KnowsYourVoice) {
                SettingsActionRow(
                    label = "Forget my voice",
                    detail = "Deletes your voiceprint from this phone.",
                    onClick = { confirmingForget = true },
                    helpIcon = PeldetiaIcons.deleteData,
                )
            } else {
                // Unlike forgetting a voice, removing the helper asks for no confirmation.
                SettingsActionRow(
                    label = "Remove the voice helper",
                    detail = "Frees about 30 MB. You can download it again any time.",
                    onClick = onRemoveModel,
                    helpIcon = PeldetiaIcons.deleteData,
                )
            }
        }
    }

    // The dialogs sit outside SettingsCard and open on top of it.
    if (askingConsent) {
        PeldetiaRoomDialog(
            "Your voice",
            title = "Let Peldetia learn your voice?",
            message =
                "She makes a voiceprint from three short lines you read. " +
                    "It stays on this phone only and is never sent anywhere, " +
                    "not even to Peldetia's servers. You can forget it any time. " +
                    "Your words on a call still go to Gemini, as they do now.",
            primaryLabel = "Yes, learn my voice",
            onPrimary = {
                askingConsent = false
                onTurnOn()
            },
            onDismiss = { askingConsent = false },
            links =
                listOf(
                    PeldetiaDialogLink(label = "Not now", onClick = { askingConsent = false }),
                ),
        )
    }

    if (confirmingForget) {
        // The safe choice, "Keep it", is the primary button, and deleting sits in a tertiary link.
        // onForget runs only from that link.
        PeldetiaRoomDialog(
            "Your voice",
            title = "Forget your voice?",
            message =
                "Peldetia deletes your voiceprint from this phone and answers " +
                    "anyone on a call again. You can teach her again later.",
            primaryLabel = "Keep it",
            onPrimary = { confirmingForget = false },
            onDismiss = { confirmingForget = false },
            links =
                listOf(
                    PeldetiaDialogLink(
                        label = "Forget my voice",
                        onClick = {
                            confirmingForget = false
                            onForget()
                        },
                    ),
                ),
        )
    }
}

/**
 * The Voice & Speech page's Voice ID card, run from [controller]: turning it on downloads the
 * voice helper when it is missing, or goes on to teaching when no voice is known yet.
 */
@Composable
fun VoiceIdSection(
    status: VoiceIdStatus,
    modelPresent: Boolean,
    enrolled: Boolean,
    onSetUp: () -> Unit,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    controller: VoiceIdController,
) {
    VoiceIdSettingsCard(
        enabled = enabled,
        status = status,
        modelOnPhone = modelPresent,
        onTurnOn = {
            onEnabledChange(true)
            if (!modelPresent) controller.startDownload() else if (!enrolled) onSetUp()
        },
        onTurnOff = { onEnabledChange(false) },
        onTeach = onSetUp,
        onForget = controller::forget,
        onRemoveModel = controller::removeModel,
    )
}
