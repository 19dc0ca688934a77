/*
 * The Home screen: greeting, the ring stage with Peldetia's portrait and its three satellite
 * buttons, the "Talk to me" card, two status tiles (circle and location), the last chat, the tab
 * bar with its SOS button, the top-end menu and the caller's overlays. Every action is a
 * caller-supplied lambda; the only state kept here is the menu flag and the share-location
 * progress and note.
 */
package com.peldetia.feature.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.PeldetiaVoiceState
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaMascot
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Home: everything the user reaches first, with the SOS button always in the tab bar. */
@Composable
fun HomeScreen(
    destinations: List<NavigableDestination>,
    onSos: () -> Unit,
    onNavigateToSafetyCircle: () -> Unit,
    onOpenChat: () -> Unit,
    onNavigateToRoute: (String) -> Unit,
    voicePhase: StateFlow<VoicePipelinePhase>,
    voiceAiUnavailable: StateFlow<Boolean>,
    modifier: Modifier = Modifier,
    userName: String? = null,
    onOpenListening: () -> Unit = {},
    onOpenSafetyCircle: () -> Unit = onNavigateToSafetyCircle,
    onOpenSettings: () -> Unit = {},
    onOpenEmergencyActive: () -> Unit = {},
    peldetiaPlusActive: Boolean = false,
    familyAlerts: @Composable BoxScope.() -> Unit = ComposableSingletons.NoFamilyAlerts,
    textedCount: Int? = null,
    locationOn: Boolean = false,
    onToggleLocation: () -> Unit = {},
    celebrateSafe: Boolean = false,
    onCelebrateDismiss: () -> Unit = {},
    wakePhraseEnabled: Boolean = false,
    onOpenQuickActions: () -> Unit = {},
    onOpenConversations: () -> Unit = {},
    onShareLocation: suspend () -> Boolean = { false },
    lastChatTitle: String? = null,
    onOpenLastChat: () -> Unit = {},
) {
    // Each new value from voicePhase recomposes the screen. The phase is only used to pick the
    // mascot's action on the ring stage.
    val phase by voicePhase.collectAsState()
    val aiUnavailable by voiceAiUnavailable.collectAsState()
    // This reads a composition-local flag set higher in the tree, not a parameter. It only
    // controls whether the "Emergency in progress" banner appears.
    val emergencyActive = LocalPeldetiaEmergencyInProgress.current
    val scope = rememberCoroutineScope()
    // These three holders use plain remember, not rememberSaveable. They survive recomposition but
    // start over after the activity is recreated: the menu closed, no share running and no note.
    val menuOpen = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val shareNote = remember { mutableStateOf<String?>(null) }
    // The greeting is not remembered. It is recomputed from the clock and weekday on every
    // recomposition, so it only changes when something else makes the screen recompose.
    val greeting = homeGreetingFor(LocalTime.now(), userName, LocalDate.now().dayOfWeek)
    // A second tap while a share runs is ignored; the note is cleared for each new attempt.
    val share: () -> Unit = {
        if (!sharing.value) {
            sharing.value = true
            shareNote.value = null
            // The coroutine runs in the scope from rememberCoroutineScope, so it is cancelled if
            // HomeScreen leaves composition while the share is still running.
            scope.launch { shareLocation(onShareLocation, sharing, shareNote) }
        }
    }

    // Box children are drawn in order, each on top of the last: the wash, the main column, the
    // celebration bubble, the menu, then familyAlerts as the topmost layer.
    Box(modifier.fillMaxSize().background(PeldetiaTheme.colors.cream)) {
        // The wash is drawn first, so everything else sits on top of it.
        HomeRoomWash(Modifier.fillMaxWidth())
        // The scrolling column takes weight(1f), which is all the height left after the tab bar.
        // This keeps the tab bar pinned at the bottom while the content above it scrolls.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The greeting column has weight(1f), so it takes whatever width the fixed-size
                // menu button leaves.
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(greeting.dayLabel, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.taupe)
                        Text(greeting.headline, style = PeldetiaTypography.homeGreeting, color = PeldetiaTheme.colors.cocoaInk)
                        Text(greeting.intro, style = PeldetiaTypography.homeIntro, color = PeldetiaTheme.colors.taupe)
                    }
                    HomeMenuButton(menuOpen)
                }
                // During an emergency a banner leads straight back to the active screen.
                if (emergencyActive) {
                    Text(
                        "Emergency in progress. Open it",
                        style = PeldetiaTypography.label,
                        color = PeldetiaTheme.colors.onBerry,
                        modifier = Modifier.fillMaxWidth().clip(CircleShape).background(PeldetiaTheme.colors.berry)
                            .clickable(role = Role.Button, onClick = onOpenEmergencyActive).padding(14.dp),
                    )
                }
                // The ring stage gets the guarded share lambda, not onShareLocation itself, so
                // repeated taps cannot start a second share. The current sharing flag is also
                // passed in.
                HomeRingStage(onChat = onOpenChat, onFindHelp = onOpenQuickActions, onShare = share, sharing = sharing.value) {
                    PeldetiaMascot(phase.toPeldetiaVoiceState().toAction(), Modifier.fillMaxSize())
                }
                // The notice slides in and out as voiceAiUnavailable changes. It does not affect
                // the mascot or the "Talk to me" card.
                AnimatedVisibility(aiUnavailable, content = ComposableSingletons.VoiceUnavailableNotice)
                // A null note means nothing is shown. share sets the note to null at the start of
                // each attempt, so an old note disappears as soon as the user tries again.
                shareNote.value?.let { note ->
                    Text(note, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.colorStatusFailed)
                }
                // Only the subtitle depends on wakePhraseEnabled. A tap always goes to
                // onOpenListening.
                TalkToMeCard(
                    onClick = onOpenListening,
                    subtitle = if (wakePhraseEnabled) "Say \"Hey Peldetia\" or tap here." else "Tap and tell me what's happening.",
                )
                // Both tiles get weight(1f), so they split the row width equally and share the
                // fixed StatusTileHeight.
                Row(Modifier.fillMaxWidth().height(StatusTileHeight), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // null while the count loads, so the tile shows neither yes nor no yet.
                    val circleStatus = when (textedCount) {
                        null -> "Checking…"
                        0 -> "No one to text yet"
                        1 -> "1 person gets texts"
                        else -> "$textedCount people get texts"
                    }
                    HomeStatusTile(
                        icon = PeldetiaLineIcons.people,
                        title = "Safety circle",
                        status = circleStatus,
                        confirmed = textedCount?.let { it == 0 },
                        description = "Safety circle. $circleStatus",
                        onClick = onOpenSafetyCircle,
                        modifier = Modifier.weight(1f),
                        sharedKey = "home-circle",
                    )
                    // This tile passes no sharedKey, unlike the circle tile. Its tap calls
                    // onToggleLocation rather than opening another screen.
                    HomeStatusTile(
                        icon = PeldetiaLineIcons.pin,
                        title = "Location",
                        status = if (locationOn) "On" else "Off",
                        confirmed = !locationOn,
                        description = if (locationOn) "Location is on" else "Location is off. Turn it on",
                        onClick = onToggleLocation,
                        modifier = Modifier.weight(1f),
                    )
                }
                // With no last chat title, the recent-chat card falls back to onOpenChat, so
                // tapping it still leads somewhere.
                HomeRecentChat(lastChat = lastChatTitle, onOpen = if (lastChatTitle != null) onOpenLastChat else onOpenChat)
                Text(
                    "All conversations",
                    style = PeldetiaTypography.label,
                    color = PeldetiaTheme.colors.berry,
                    modifier = Modifier.clickable(role = Role.Button, onClick = onOpenConversations).padding(vertical = 8.dp),
                )
            }
            // The tab bar sits outside the scrolling column, so the SOS button stays visible
            // however far the content is scrolled.
            PeldetiaTabBar(
                selected = PeldetiaTab.Home,
                onSelect = { tab ->
                    when (tab) {
                        // Selecting Home while already on Home does nothing.
                        PeldetiaTab.Home -> Unit
                        PeldetiaTab.Chat -> onOpenChat()
                        PeldetiaTab.Circle -> onOpenSafetyCircle()
                        PeldetiaTab.Profile -> onOpenSettings()
                    }
                },
                onSos = onSos,
            )
        }
        // This screen never clears celebrateSafe itself. The bubble stays until the caller reacts
        // to onCelebrateDismiss by passing false.
        if (celebrateSafe) {
            Text(
                "You're safe. I'm glad.",
                style = PeldetiaTypography.homeIntro,
                color = PeldetiaTheme.colors.cocoaInk,
                modifier = Modifier.align(Alignment.Center).clip(CelebrationBubbleShape(16.dp, 10.dp))
                    .background(PeldetiaTheme.colors.shell)
                    .clickable(role = Role.Button, onClick = onCelebrateDismiss)
                    .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 24.dp),
            )
        }
        // The dropdown is anchored at the top end, 60.dp below the status bar and 12.dp in from
        // the edge, which places it under the menu button. It receives menuOpen, so each row can
        // close the menu itself.
        AnimatedVisibility(
            menuOpen.value,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 60.dp, end = 12.dp),
        ) {
            HomeMenuDropdown(onNavigateToSafetyCircle, destinations, menuOpen, peldetiaPlusActive, onNavigateToRoute)
        }
        // familyAlerts is the last child of the Box, so it is drawn above everything else, the
        // open menu included.
        familyAlerts()
    }
}

/**
 * This fixed height applies to the row holding both status tiles.
 */
private val StatusTileHeight = 132.dp

/**
 * Each of the four voice states maps to the mascot action with the matching name.
 */
private fun PeldetiaVoiceState.toAction(): PeldetiaAction = when (this) {
    PeldetiaVoiceState.IDLE -> PeldetiaAction.Idle
    PeldetiaVoiceState.LISTENING -> PeldetiaAction.Listening
    PeldetiaVoiceState.PROCESSING -> PeldetiaAction.Processing
    PeldetiaVoiceState.SPEAKING -> PeldetiaAction.Speaking
}

// The round menu button at the top end; it only flips the menu flag.
@Composable
private fun HomeMenuButton(menuOpen: MutableState<Boolean>) {
    // The button is PeldetiaSpacing.minTouchTarget square, and a tap toggles the shared flag. The
    // accessibility label reads that same flag, so it says "Close menu" while the dropdown is
    // showing.
    Box(
        Modifier.size(PeldetiaSpacing.minTouchTarget).clip(CircleShape).background(PeldetiaTheme.colors.shell)
            .clickable(role = Role.Button) { menuOpen.value = !menuOpen.value }
            .semantics { contentDescription = if (menuOpen.value) "Close menu" else "Open menu" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(PeldetiaLineIcons.list, contentDescription = null, tint = PeldetiaTheme.colors.cocoaInk)
    }
}

// The small triangle that points from the menu card up at the menu button.
@Composable
internal fun MenuNotch(modifier: Modifier = Modifier) {
    // The path starts at the top middle, goes to the bottom right and then the bottom left, giving
    // an 18 by 9 dp triangle that points up toward the menu button.
    Box(
        modifier.size(width = 18.dp, height = 9.dp)
            .clip(GenericShape { size, _ -> moveTo(size.width / 2f, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close() })
            .background(PeldetiaTheme.colors.shell),
    )
}

// One menu row: icon, label and a one-line subtitle.
@Composable
internal fun MenuRow(icon: ImageVector, label: String, sub: String, onClick: () -> Unit) {
    // mergeDescendants gives the whole row one spoken description, "label. sub", and the icon
    // itself has no description.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = "$label. $sub" }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = PeldetiaTheme.colors.berry)
        // Fixed widths add up: 18 + 22 + 14 + 200 + 18 = 272.dp, which fits inside the 276.dp
        // dropdown card.
        Column(Modifier.padding(start = 14.dp).width(200.dp)) {
            Text(label, style = PeldetiaTypography.label, color = PeldetiaTheme.colors.cocoaInk)
            Text(sub, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.taupe)
        }
    }
}

/** The icon and subtitle of a menu row, picked by the destination's title. */
internal fun menuLook(title: String, peldetiaPlusActive: Boolean): Pair<ImageVector, String> = when (title) {
    "Peldetia+" -> PeldetiaIcons.peldetiaPlus to if (peldetiaPlusActive) "You're on Peldetia+" else "More for your circle"
    "Settings" -> PeldetiaIcons.settingsGeneral to "Your account and preferences"
    "Conversations" -> PeldetiaIcons.conversationHistory to "Everything you've said"
    "Quick actions", "Safety features" -> PeldetiaIcons.safetyShield to "Emergency tools"
    "Family & friends", "My circle", "Joined circle" -> PeldetiaIcons.circle to "Your people"
    "Emergency profile" -> PeldetiaIcons.medical to "What responders should know"
    "SOS" -> PeldetiaIcons.emergency to "Get help now"
    else -> PeldetiaIcons.chevronForward to title
}
