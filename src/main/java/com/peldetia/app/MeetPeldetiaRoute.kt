/*
 * Defines the fixed script for the introductory walkthrough and a composable route that hands it
 * to the design-system meet screen. The script is a private, file-level list of seven lines. It is
 * built once and passed unchanged on every composition. The route takes two callbacks from its
 * caller. onFinished goes both to the screen and to the system back handler, so finishing and
 * pressing back lead to the same place, while onSos is forwarded to the screen only. Nothing here
 * keeps state; all the screen shows comes from the list and the caption string.
 */
package com.peldetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaMeetFeature
import com.peldetia.designsystem.components.PeldetiaMeetLine
import com.peldetia.designsystem.components.PeldetiaMeetPerk
import com.peldetia.designsystem.components.PeldetiaMeetScreen

/**
 * The screen receives these lines in exactly this sequence. The first and last entries set an
 * action (Responding, then Completed) and no feature, while the five middle entries set a feature
 * and no action, so a new step placed in between should follow the middle pattern. Every entry
 * carries exactly four perks. Several strings restate behaviour defined elsewhere, such as 911,
 * the five-person Circle limit and the "tulong" keyword, so changing that behaviour means updating
 * these texts by hand.
 */
private val MEET_PELDETIA = listOf(
    PeldetiaMeetLine(
        text = "Hello! I'm Peldetia. I'm so happy you're here!",
        detail = "I'll keep you company, and help you get help fast if something ever goes wrong. Let me show you around.",
        action = PeldetiaAction.Responding,
        note = "Let's do this together!",
        pill = "Always here for you",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.textChat, "Chat any time"),
            PeldetiaMeetPerk(PeldetiaIcons.mic, "Talk or type"),
            PeldetiaMeetPerk(PeldetiaIcons.language, "Filipino or English"),
            PeldetiaMeetPerk(PeldetiaIcons.suggestSos, "Emergency help"),
        ),
    ),
    PeldetiaMeetLine(
        text = "If you're ever in danger, press SOS.",
        detail = "I'll ask what help you need, open your dialer with 911 ready, and text your Family & Friends where you are.",
        feature = PeldetiaMeetFeature("The SOS button", mark = "SOS"),
        note = "Just one tap!",
        pill = "Works even when smart replies are off",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.suggestSos, "Asks what help"),
            PeldetiaMeetPerk(PeldetiaIcons.callPhone, "911 ready"),
            PeldetiaMeetPerk(PeldetiaIcons.safeMessage, "Texts your family"),
            PeldetiaMeetPerk(PeldetiaIcons.shareLocation, "Says where you are"),
        ),
    ),
    PeldetiaMeetLine(
        text = "Talk to me anytime.",
        detail = "Tap \"Talk to Peldetia\" on Home and speak in Filipino or English.",
        feature = PeldetiaMeetFeature("Talk to Peldetia", PeldetiaIcons.mic),
        note = "I'm all ears!",
        pill = "Hands-free is in Settings",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.mic, "Tap to talk"),
            PeldetiaMeetPerk(PeldetiaIcons.language, "Filipino or English"),
            PeldetiaMeetPerk(PeldetiaIcons.settingsVoice, "Say \"Peldetia\" hands-free"),
            PeldetiaMeetPerk(PeldetiaIcons.voiceWave, "I answer out loud"),
        ),
    ),
    PeldetiaMeetLine(
        text = "Can't speak out loud?",
        detail = "Type to me instead. If you type \"tulong\", I'll start SOS for you.",
        feature = PeldetiaMeetFeature("Type instead", PeldetiaIcons.textChat),
        note = "I'm right here.",
        pill = "Type \"tulong\" for SOS",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.textChat, "Type any time"),
            PeldetiaMeetPerk(PeldetiaIcons.suggestSos, "\"tulong\" starts SOS"),
            PeldetiaMeetPerk(PeldetiaIcons.conversationHistory, "Past chats saved"),
            PeldetiaMeetPerk(PeldetiaIcons.smartReplies, "Ideas to start"),
        ),
    ),
    PeldetiaMeetLine(
        text = "Add your people in Circle.",
        detail = "Up to five people I should text if something happens. They don't need Peldetia.",
        feature = PeldetiaMeetFeature("Circle", PeldetiaIcons.circle),
        note = "Always call 911 if you can.",
        pill = "They don't need the app",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.addContact, "Up to five people"),
            PeldetiaMeetPerk(PeldetiaIcons.safeMessage, "Texted in an emergency"),
            PeldetiaMeetPerk(PeldetiaIcons.shareLocation, "With where you are"),
            PeldetiaMeetPerk(PeldetiaIcons.heroProfile, "Told when you're safe"),
        ),
    ),
    PeldetiaMeetLine(
        text = "Your profile is in Profile.",
        detail = "Your emergency profile and your settings are there whenever you need them.",
        feature = PeldetiaMeetFeature("Profile", PeldetiaIcons.profile),
        note = "All about you.",
        pill = "Change it any time",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.heroProfile, "Emergency profile"),
            PeldetiaMeetPerk(PeldetiaIcons.medical, "Medical notes"),
            PeldetiaMeetPerk(PeldetiaIcons.settingsGeneral, "Settings"),
            PeldetiaMeetPerk(PeldetiaIcons.settingsActivity, "Activity log"),
        ),
    ),
    PeldetiaMeetLine(
        text = "That's it! Kaya natin 'to!",
        detail = "I'm always right here whenever you need me.",
        action = PeldetiaAction.Completed,
        note = "Take care, always!",
        pill = "Meet me again in Settings",
        perks = listOf(
            PeldetiaMeetPerk(PeldetiaIcons.suggestSos, "SOS any time"),
            PeldetiaMeetPerk(PeldetiaIcons.textChat, "Chat any time"),
            PeldetiaMeetPerk(PeldetiaIcons.circle, "Your Circle"),
            PeldetiaMeetPerk(PeldetiaIcons.replay, "Meet me again"),
        ),
    ),
)

/**
 * It holds no state of its own, so each recomposition simply reissues the back handler and the
 * screen with the same list.
 */
@Composable
internal fun MeetPeldetiaRoute(onFinished: () -> Unit, onSos: () -> Unit) {
    // Back leaves the walkthrough the same way finishing it does.
    BackHandler(onBack = onFinished)
    // The hero caption places an explicit newline between its two phrases instead of relying on
    // wrapping to split them.
    PeldetiaMeetScreen(
        lines = MEET_PELDETIA,
        onFinished = onFinished,
        footer = "Help and company,\nright in your hands.",
        onSos = onSos,
    )
}
