/*
 * Shows two shared row composables, a labelled switch row and a footnote, and the General and
 * Voice settings screens, which stack cards, spacers and notes inside SettingsScaffold. The
 * screens keep no state of their own. Every value they show arrives as a parameter, and every tap
 * goes back out through a callback. The caller owns the settings and must recompose with new
 * values before anything on screen changes. The Voice screen reads its flags together to decide
 * which warning notes appear.
 */
package com.peldetia.app.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaSectionLabel
import com.peldetia.designsystem.components.PeldetiaPagePose

/**
 * The individual settings screens. Each is a dedicated sub-screen built on
 * [SettingsScaffold]; the scaffold, cards and row icons live in
 * SettingsDetailScreens.kt. These screens are body-only content passed into
 * that scaffold.
 */

/* --------------------------------------------------------------------------
   Shared rows
   -------------------------------------------------------------------------- */

@Composable
fun SettingsToggleRow(
    label: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    leadingIcon: ImageVector? = null,
) {
    // The whole row toggles the switch and reads out as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Switch) { onCheckedChange(!checked) }
            .semantics { contentDescription = "$label. $detail" }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When no icon is given, the icon slot is skipped entirely, so the text column starts at
        // the row's own left padding with no blank gap.
        if (leadingIcon != null) {
            SettingsRowIcon(leadingIcon)
        }
        // weight(1f) gives the text all the width left after the icon and the switch, so long
        // detail text wraps instead of pushing the switch off the row. The end padding keeps 12dp
        // between the text and the switch.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                text = label,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.settingsRow,
            )
            Text(
                text = detail,
                modifier = Modifier.padding(top = 2.dp),
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }
        // With onCheckedChange set to null, the Switch takes no input and only mirrors checked.
        // Taps land on the row's clickable, which sends the negated value, so checked=false sends
        // true. Giving the switch its own handler as well would add a second touch target inside
        // the row.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = PeldetiaTheme.colors.onBerry,
                checkedTrackColor = PeldetiaTheme.colors.berry,
                uncheckedThumbColor = PeldetiaTheme.colors.shell,
                uncheckedTrackColor = PeldetiaTheme.colors.shellEdge,
            ),
        )
    }
}

/**
 * This is a muted caption in the same colour and style as a row's detail line. Its 4dp side
 * padding and 8dp top padding set it slightly in from, and below, the card above it.
 */
@Composable
fun SettingsNote(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 4.dp),
        color = PeldetiaTheme.colors.taupe,
        style = PeldetiaTypography.chatStatus,
    )
}

@Composable
private fun GroupHeading(text: String) {
    PeldetiaSectionLabel(text)
}

/** Where the account lives and where it is managed. */
@Composable
private fun AccountCard() {
    SettingsFact(
        label = "Your account",
        value = "Signed in, your emergencies are also kept in your account. Log out or delete it in Privacy & Security.",
        helpIcon = PeldetiaIcons.syncedToAccount,
    )
}

/** What the household shares. */
@Composable
private fun HouseholdCard() {
    SettingsFact(
        label = "Your household",
        value = "Your Safety Circle and Peldetia+ belong to your household. Manage them on the Circle tab.",
        helpIcon = PeldetiaIcons.circle,
    )
}

/** How she sounds. */
@Composable
private fun PeldetiaVoiceCard() {
    SettingsFact(
        label = "Her voice",
        value = "On a voice call she answers in Gemini's voice. Otherwise she speaks with your phone's text-to-speech voice, set in Android settings.",
        helpIcon = PeldetiaIcons.voiceWave,
    )
}

/* --------------------------------------------------------------------------
   General
   Your profile, your language, and showing the welcome screen again.
   -------------------------------------------------------------------------- */

@Composable
fun GeneralSettingsScreen(
    onOpenProfile: () -> Unit,
    onShowWelcomeAgain: () -> Unit,
    welcomeWillShowAgain: Boolean,
    onMeetPeldetiaAgain: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacers separate the cards. Groups are 18dp apart, but the account and household cards are
    // only 12dp apart, which pairs them visually as one group.
    SettingsScaffold(
        title = "General",
        onBack = onBack,
        modifier = modifier,
        pageIcon = PeldetiaIcons.settingsGeneral,
        subtitle = "Your profile, language, and the welcome screen.",
    ) {
        SettingsCard {
            SettingsActionRow(
                label = "Emergency profile",
                detail = "Your name, phone number and medical notes. The people Peldetia texts are in Family & Friends on the Circle tab.",
                onClick = onOpenProfile,
                helpIcon = PeldetiaIcons.heroProfile,
            )
        }
        Spacer(Modifier.height(18.dp))
        // AccountCard and HouseholdCard take no arguments, so nothing they show depends on this
        // screen's parameters.
        SettingsCard { AccountCard() }
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            HouseholdCard()
        }
        Spacer(Modifier.height(18.dp))
        SettingsCard {
            // The detail text follows welcomeWillShowAgain. After onShowWelcomeAgain fires, the
            // caller must pass true to switch to the already-set wording. Tapping again while it
            // is true still calls onShowWelcomeAgain.
            SettingsActionRow(
                label = "Show the welcome screen again",
                detail = if (welcomeWillShowAgain) "It is set to show the next time you open Peldetia."
                else "You will see it again the next time you open Peldetia.",
                onClick = onShowWelcomeAgain,
                helpIcon = PeldetiaIcons.replay,
            )
            SettingsDivider()
            // The tutorial, once more.
            SettingsActionRow(
                label = "Meet Peldetia again",
                detail = "She shows you around the app once more.",
                onClick = onMeetPeldetiaAgain,
                helpIcon = PeldetiaIcons.settingsCharacter,
            )
        }
    }
}

/* --------------------------------------------------------------------------
   Voice
   The wake phrase, and how she sounds. The page pose is smiling.
   -------------------------------------------------------------------------- */

@Composable
fun VoiceSettingsScreen(
    wakePhraseEnabled: Boolean,
    onWakePhraseChange: (Boolean) -> Unit,
    micPermitted: Boolean,
    smartRepliesConfigured: Boolean,
    onOpenSystemSettings: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Optional card shown below the wake phrase settings. */
    voiceIdCard: @Composable (() -> Unit)? = null,
) {
    // Only this screen passes pagePose, so it shows the Smiling pose while General leaves that
    // parameter at its default.
    SettingsScaffold(
        title = "Voice & Speech",
        onBack = onBack,
        modifier = modifier,
        pageIcon = PeldetiaIcons.settingsVoice,
        pagePose = PeldetiaPagePose.Smiling,
        subtitle = "The wake phrase, and how she sounds.",
    ) {
        SettingsCard {
            // Flipping the switch only calls onWakePhraseChange. The row keeps showing the old
            // state until the caller passes the new wakePhraseEnabled back in.
            SettingsToggleRow(
                label = "Listen for the wake phrase",
                detail = "While Peldetia is open, she listens so you can speak without touching the phone. Your phone listens in short bursts, so the mic light turns on and off while this is on.",
                checked = wakePhraseEnabled,
                onCheckedChange = onWakePhraseChange,
                leadingIcon = PeldetiaIcons.microphone,
            )
        }
        // Nobody is listening without microphone access, so say so in the
        // same breath as the switch.
        if (wakePhraseEnabled && !micPermitted) {
            SettingsNote("She is not listening right now, because Peldetia does not have microphone access on this phone.")
        }
        // This check does not depend on micPermitted. With the phrase on, no microphone access and
        // smart replies off, both notes show, the microphone note first. With the phrase off,
        // neither note shows, whatever the other flags are.
        if (wakePhraseEnabled && !smartRepliesConfigured) {
            SettingsNote("She hears you, but smart replies are switched off, so she cannot work out what a spoken phrase means. She will tell you out loud instead of going quiet.")
        }
        // The caller's voice ID content is placed without a SettingsCard around it, so the lambda
        // draws its own container if it needs one. When the lambda is null, its leading 18dp
        // spacer is skipped too, keeping the gaps even.
        if (voiceIdCard != null) {
            Spacer(Modifier.height(18.dp))
            voiceIdCard()
        }
        Spacer(Modifier.height(18.dp))
        SettingsCard { PeldetiaVoiceCard() }
        Spacer(Modifier.height(18.dp))
        SettingsCard {
            // The row calls onOpenSystemSettings whether or not the permission is granted, so one
            // tap serves both granting and revoking. Only the detail text changes with
            // micPermitted.
            SettingsActionRow(
                label = "Microphone permission",
                detail = if (micPermitted) {
                    "Granted. Change it in Android settings."
                } else {
                    "Not granted."
                },
                onClick = onOpenSystemSettings,
                helpIcon = PeldetiaIcons.permissions,
            )
        }
    }
}
