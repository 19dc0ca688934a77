/*
 * The SOS choice: one big button per kind of help, each starting the emergency for that kind, and
 * quieter ways out (safety features, chat, family and friends, quick actions, back). After a start
 * that failed, [contactAttempt] is above zero and a note says the dialer was opened on 911.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/** The label of each kind of help, in the order the buttons show them. */
internal val HELP_KINDS: List<Pair<IncidentType, String>> = listOf(
    IncidentType.MEDICAL to "Medical",
    IncidentType.FIRE to "Fire",
    IncidentType.POLICE to "Police",
    IncidentType.RESCUE to "Rescue",
    IncidentType.OTHER to "Something else",
)

/**
 * Each button and link only calls the callback it was given, and the screen keeps no state of its
 * own, so the failure note shows or hides solely on the contactAttempt value passed in by the
 * caller.
 */
@Composable
fun SosHelpChoiceScreen(
    startSos: (IncidentType) -> Unit,
    contactAttempt: Int,
    openSafetyFeatures: () -> Unit,
    openChat: () -> Unit,
    openFamilyFriends: () -> Unit,
    openQuickActions: () -> Unit,
    openBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cream background is applied before statusBarsPadding, so it also fills the area behind
    // the status bar. verticalScroll comes before padding, so the 20.dp inset belongs to the
    // scrolling content and moves with it.
    Column(
        modifier.fillMaxSize().background(PeldetiaTheme.colors.cream).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ChoiceLink("Back", openBack)
        Text("What help do you need?", style = PeldetiaTypography.headline, color = PeldetiaTheme.colors.cocoaInk)
        Text(
            "I'll start SOS, tell your circle and look for the nearest help.",
            style = PeldetiaTypography.body,
            color = PeldetiaTheme.colors.taupe,
        )
        // Any positive count gives the same note, so attempts 1 and 3 look identical. Zero or a
        // negative value hides the note.
        if (contactAttempt > 0) {
            Text(
                "I couldn't start SOS, so your dialer opened on 911. You can try again.",
                style = PeldetiaTypography.label,
                color = PeldetiaTheme.colors.colorStatusFailed,
            )
        }
        // Buttons appear in the order of HELP_KINDS. Each click lambda captures the kind from its
        // own pair, so tapping "Fire" calls startSos(IncidentType.FIRE). clip comes before
        // background, so the berry fill keeps its rounded corners. clickable comes before padding,
        // so the whole padded area responds to taps.
        HELP_KINDS.forEach { (kind, label) ->
            Text(
                label,
                style = PeldetiaTypography.pillLabel,
                color = PeldetiaTheme.colors.onBerry,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(PeldetiaTheme.colors.berry)
                    .clickable(role = Role.Button) { startSos(kind) }.padding(horizontal = 20.dp, vertical = 18.dp),
            )
        }
        // These quieter links come after every help button, so the help choices stay at the top of
        // the scroll.
        ChoiceLink("Safety features", openSafetyFeatures)
        ChoiceLink("Quick actions", openQuickActions)
        ChoiceLink("Family & friends", openFamilyFriends)
        ChoiceLink("Talk to Peldetia instead", openChat)
    }
}

/**
 * clip comes before clickable, so the press ripple stays inside the rounded corners. The 8.dp
 * padding comes after clickable, so it adds to the tap area.
 */
@Composable
private fun ChoiceLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        style = PeldetiaTypography.label,
        color = PeldetiaTheme.colors.berry,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onClick).padding(8.dp),
    )
}
