/*
 * Lays out the quick-actions screen as a scrolling column with an emergency card, two result notes
 * and safety feature tiles, plus an optional tab bar fixed below it and a status-bar scrim drawn
 * over everything. The caller owns all state as MutableState objects. This code reads them for
 * labels and notes and writes them from click handlers. Share location runs a suspend call in the
 * caller's coroutine scope. Find help nearby only raises choosingPlace. The features requester
 * lets the caller scroll the "Safety features" heading into view.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.PeldetiaCapsLabel
import com.peldetia.designsystem.components.PeldetiaIcon
import com.peldetia.designsystem.components.PeldetiaInkPill
import com.peldetia.designsystem.components.PeldetiaLightCard
import com.peldetia.designsystem.components.PeldetiaTileRow
import com.peldetia.designsystem.PeldetiaColors
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on BoxScope so the scrim at the end becomes a sibling of the outer column inside the
 * caller's Box. The same ScrollState drives both the scroll area and the scrim.
 */
@Composable
internal fun BoxScope.QuickActionsScreenBackdrop(
    scroll: ScrollState,
    onSelectTab: ((PeldetiaTab) -> Unit)?,
    onSos: () -> Unit,
    onBack: () -> Unit,
    features: BringIntoViewRequester,
    onCallSos: () -> Unit,
    scope: CoroutineScope,
    onShareLocation: suspend () -> Boolean,
    onOpenFamilyFriends: () -> Unit,
    sharingLocation: MutableState<Boolean>,
    shareResultMessage: MutableState<String?>,
    noMapAppMessage: MutableState<String?>,
    choosingPlace: MutableState<Boolean>,
    onOpenSosDetection: () -> Unit,
    onOpenCheckIns: () -> Unit,
    onOpenFamilyPlan: () -> Unit,
) {
    // navigationBarsPadding lifts the tab bar and the content above the system navigation bar.
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        // weight(1f) gives the scroll area all the height left over after the tab bar, so the bar
        // stays put while the content scrolls.
        Column(Modifier.weight(1f).verticalScroll(scroll)) {
            CircleTitle(
                "Quick actions",
                "Emergency tools and safety features.",
                onBack = onBack,
            )
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 4.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PeldetiaLightCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Emergency",
                                style = PeldetiaTypography.headline,
                                color = PeldetiaTheme.colors.cocoaInk,
                                modifier = Modifier.weight(1f),
                            )
                            // The pill and the first action cell both call onCallSos, so there are
                            // two ways to reach the same action.
                            PeldetiaInkPill("Call", onCallSos)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            LightActionCell(
                                PeldetiaIcon.Phone,
                                Color(0xFFE85D72),
                                "Call emergency",
                                "Opens your phone's SOS dialer.",
                                Modifier.weight(1f),
                                onCallSos,
                            )
                            LightActionCell(
                                PeldetiaIcon.Pin,
                                Color(0xFFA9ECC4),
                                if (sharingLocation.value) "Sharing…" else "Share location",
                                "Send your live location.",
                                Modifier.weight(1f),
                            ) {
                                // A click handler cannot suspend, so the suspend onShareLocation
                                // runs in a coroutine launched on the caller's scope.
                                if (sharingLocation.value) return@LightActionCell
                                sharingLocation.value = true
                                scope.launch {
                                    // The flag is raised before the call, so the cell shows
                                    // "Sharing…" for as long as onShareLocation is suspended.
                                    sharingLocation.value = true
                                    val ok = try {
                                        onShareLocation()
                                    } finally {
                                        sharingLocation.value = false
                                    }
                                    // Each completed attempt overwrites the message. A true result
                                    // gives "Location shared.", and false gives the failure text.
                                    shareResultMessage.value = if (ok) {
                                        "Location shared."
                                    } else {
                                        "Could not share your location right now."
                                    }
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            LightActionCell(
                                PeldetiaIcon.Users,
                                PeldetiaColors.idlePrimary,
                                "Family & friends",
                                "Your trusted contacts.",
                                Modifier.weight(1f),
                                onOpenFamilyFriends,
                            )
                            LightActionCell(
                                PeldetiaIcon.MapPin,
                                PeldetiaColors.thoughtBubble,
                                if (choosingPlace.value) "Loading…" else "Find help nearby",
                                "Opens your map app; nothing is fetched in-app.",
                                Modifier.weight(1f),
                            ) {
                                // The handler only raises the flag, which switches the label to
                                // "Loading…". Nothing in this function resets it, so the label
                                // stays until other code sets the flag back to false.
                                choosingPlace.value = true
                            }
                        }
                    }
                }
                // Each note gets the current message for its action, which may be null, together
                // with the name of the action it reports on.
                Note(shareResultMessage.value, "Share location")
                Note(noMapAppMessage.value, "Find help nearby")
                PeldetiaCapsLabel(
                    "Safety features",
                    Modifier
                        .padding(top = 10.dp)
                        .bringIntoViewRequester(features),
                )
                // Tiles are laid out two per row. Their detail texts are fixed strings and are not
                // read from any state.
                PeldetiaTileRow(
                    first = {
                        FeatureTile(
                            icon = PeldetiaIcon.Clock,
                            accent = Color(0xFFE85D72),
                            title = "SOS Detection Timer",
                            detail = "Off",
                            onClick = onOpenSosDetection,
                        )
                    },
                    second = {
                        FeatureTile(
                            icon = PeldetiaIcon.Calendar,
                            accent = Color(0xFFA9ECC4),
                            title = "Check-ins",
                            detail = "Automatic prompts",
                            onClick = onOpenCheckIns,
                        )
                    },
                )
                // The second row passes only a left tile.
                PeldetiaTileRow(
                    first = {
                        FeatureTile(
                            icon = PeldetiaIcon.Users,
                            accent = PeldetiaColors.idlePrimary,
                            title = "Family plan",
                            detail = "Shared Plan",
                            onClick = onOpenFamilyPlan,
                        )
                    },
                )
            }
        }
        // The tab bar appears only when the caller supplies onSelectTab. With null, the scroll
        // area takes the full height.
        if (onSelectTab != null) {
            // Keying remember on onSelectTab rebuilds this lambda only when the callback changes.
            // The lambda reselects the Circle tab.
            val onTabClick = remember(onSelectTab) { { onSelectTab(PeldetiaTab.Circle) } }
            PeldetiaTabBar(selected = PeldetiaTab.Circle, onSelect = onSelectTab, onSos = onSos, onReselect = onTabClick)
        }
    }
    // The scrim is emitted after the column in the same Box, so it is drawn on top of the
    // scrolling content.
    PeldetiaStatusBarScrim(scroll)
}
