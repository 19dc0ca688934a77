/*
 * Draws the companion chat: a header with the voice and SOS shortcuts and the chat menu, a hero
 * greeting with the smart-reply count, and a rounded sheet holding the conversation. The sheet's
 * lazy list shows topic suggestions and a way to a real person while the chat is empty, then one
 * bubble per transcript turn and the reply still arriving. A typed message is handed to the
 * coordinator through runSendTurn; the transcript, phase and live reply come back from its flows.
 * ChatHeader, ChatHero and the hero sizes are shared with the conversations list. (The file is not
 * named after the screen because ComposableSingletons.kt already holds that file's lambdas.)
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaAvatar
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaPhotoBackdrop
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.PeldetiaTextField
import com.peldetia.designsystem.components.peldetiaScript
import kotlinx.coroutines.launch

/** Height of the hero above the chat sheet, in dp. */
internal const val HERO_HEIGHT = 176

/** How far the sheet rises over the hero's foot, in dp. */
internal const val HERO_SEAT = 28

/**
 * The companion chat. [smartRepliesLeft] is today's remaining AI replies (null when not counted);
 * [wakePhraseArmed] says "Peldetia" can be said hands-free.
 */
@Composable
fun EmergencyCompanionScreen(
    coordinator: EmergencyCompanionCoordinator,
    userDisplayName: String?,
    companionAiAvailable: Boolean,
    emergencyActive: Boolean,
    onBack: () -> Unit,
    onTabSelected: (PeldetiaTab) -> Unit,
    onOpenListening: () -> Unit,
    onOpenSos: () -> Unit,
    onOpenConversations: () -> Unit,
    smartRepliesLeft: Int?,
    onUpgrade: () -> Unit,
    wakePhraseArmed: Boolean,
    modifier: Modifier = Modifier,
) {
    // The State object is kept as well as its value because it is handed to
    // EmergencyCompanionItemContent below. Reading its value here still makes the whole screen
    // recompose whenever the coordinator emits a new transcript.
    val transcriptState = coordinator.transcript.collectAsState()
    val transcript = transcriptState.value
    // The phase drives the status line, the recording dots, the avatar action and the thinking
    // line. The live reply drives the streaming bubble and the auto-scroll.
    val phase by coordinator.phase.collectAsState()
    val liveReply by coordinator.liveReply.collectAsState()
    val scope = rememberCoroutineScope()
    // The unsent text is kept by rememberSaveable, so it survives rotation and state restore. The
    // sending flag below is plain remember, so it starts false again after recreation.
    var draft by rememberSaveable { mutableStateOf("") }
    // One typed turn at a time; the field keeps what is typed meanwhile.
    var sending by remember { mutableStateOf(false) }
    // Closing the Instagram card hides it only for this screen's saved state. Nothing here stores
    // the choice anywhere else.
    var instagramHidden by rememberSaveable { mutableStateOf(false) }

    // Turns already there when the screen opened don't rise in again.
    val openedWith = remember { transcript.size }
    // Each turn is stamped when it first shows here; turns from before opening take the opening
    // time. A shorter transcript (a new conversation) drops the stamps it no longer has.
    val times = remember { mutableStateOf(List(transcript.size) { System.currentTimeMillis() }) }
    // Keyed only on the transcript's size, so this runs on first composition and again each time
    // the count changes. On first composition the stamps already match and nothing is added.
    LaunchedEffect(transcript.size) {
        // Every turn added in the same pass gets this one shared stamp.
        val now = System.currentTimeMillis()
        val kept = times.value.take(transcript.size)
        // Take keeps the count difference from going negative. With 3 stamps and 5 turns, the 3
        // stamps stay and 2 new ones get now. With 3 stamps and 1 turn, only the first stamp stays
        // and nothing is added.
        times.value = kept + List(transcript.size - kept.size) { now }
    }
    val context = LocalContext.current
    // Android's DateFormat.getTimeFormat follows the phone's 12- or 24-hour setting. It is
    // remembered per context so it is not rebuilt on every recomposition.
    val timeFormat = remember(context) { android.text.format.DateFormat.getTimeFormat(context) }
    // The list motion, together with openedWith, is passed to the item content so only turns added
    // after opening animate in.
    val motion = rememberListItemMotion()
    val listState = rememberLazyListState()
    // Keeps the newest turn, or the reply still arriving, in view.
    LaunchedEffect(transcript.size, liveReply) {
        // Counts every item the list holds, including the empty-chat items and the live or
        // thinking item. An empty list gives -1 and nothing scrolls.
        val last = listState.layoutInfo.totalItemsCount - 1
        // scrollToItem jumps without animation. Because liveReply is a key, each new piece of a
        // streaming reply scrolls again.
        if (last >= 0) listState.scrollToItem(last)
    }

    // The one path for sending text: typed text uses it through the Send button, and the
    // suggestions item is given it too.
    fun send(text: String) {
        val message = text.trim()
        // For example, "  hi  " is sent as "hi". Text made only of spaces is dropped, and the
        // draft stays in the field.
        if (message.isEmpty() || sending) return
        // The field is cleared at once, before the turn finishes, so the next message can be typed
        // while this one is sent.
        draft = ""
        sending = true
        // The scope comes from rememberCoroutineScope, so the launched turn is cancelled if the
        // screen leaves composition.
        scope.launch {
            try {
                runSendTurn(coordinator, message)
            } finally {
                // The flag is reset in finally, so a turn that throws or is cancelled does not
                // leave Send disabled.
                sending = false
            }
        }
    }

    // The order sets priority: a live voice phase wins over everything else. During an emergency
    // with phase SPEAKING, the line reads "Speaking…", not the emergency line. Only IDLE falls
    // through to the emergency, AI and wake-phrase checks.
    val statusLine = when {
        phase == VoicePipelinePhase.LISTENING -> "Listening…"
        phase == VoicePipelinePhase.PROCESSING -> "Thinking…"
        phase == VoicePipelinePhase.SPEAKING -> "Speaking…"
        emergencyActive -> "Here with you through this emergency"
        !companionAiAvailable -> "Simple answers from this phone"
        wakePhraseArmed -> "Say \"Peldetia\" any time"
        else -> "Here for you"
    }
    // Cream is painted under the photo, so that colour shows wherever the photo does not draw.
    PeldetiaPhotoBackdrop(modifier = modifier.fillMaxSize().background(PeldetiaTheme.colors.cream)) {
        // A cream veil over the photo, 30% opaque at the top, 72% at 40% of the height and 94% at
        // the bottom, so the photo shows most behind the header.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to PeldetiaTheme.colors.cream.copy(alpha = 0.30f),
                        0.40f to PeldetiaTheme.colors.cream.copy(alpha = 0.72f),
                        1f to PeldetiaTheme.colors.cream.copy(alpha = 0.94f),
                    ),
                ),
        )
        // The insets padding keeps the header and the tab bar clear of the status bar and
        // navigation bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // recording is true only while LISTENING. compact = false selects the larger 44dp
            // face.
            ChatHeader(
                phase = phase,
                recording = phase == VoicePipelinePhase.LISTENING,
                onBack = onBack,
                onStartVoice = onOpenListening,
                onOpenSos = onOpenSos,
                actions = { ChatMenu(onStartVoice = onOpenListening, onOpenHistory = onOpenConversations) },
                statusLine = statusLine,
                compact = false,
            )
            // This bar sits between the header and the hero only while emergencyActive is true,
            // pushing the hero and sheet down by its height.
            if (emergencyActive) EmergencyUnderwayBar(onOpenSos)
            // Takes all height left under the header. The hero and the sheet overlap inside this
            // box.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // A null workspace makes ChatHero draw its small flower. A null or blank name
                // gives the title "Hi there".
                ChatHero(
                    workspace = null,
                    recording = phase == VoicePipelinePhase.LISTENING,
                    modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 12.dp),
                    title = if (userDisplayName.isNullOrBlank()) "Hi there" else "Hi, $userDisplayName",
                    signal = when {
                        // The checks run in this order. An emergency or a phone-only mode hides
                        // the reply count even when a count is given.
                        emergencyActive -> "Smart replies don't run out during an emergency."
                        !companionAiAvailable -> "I answer from what I know on this phone."
                        // null means replies are not counted, so no number is shown.
                        smartRepliesLeft == null -> "Ask me anything, in English or Tagalog."
                        // Exactly 1 takes the singular. Any other count, 0 included, reads like "5
                        // smart replies left today".
                        smartRepliesLeft == 1 -> "1 smart reply left today"
                        else -> "$smartRepliesLeft smart replies left today"
                    },
                )
                // Only the top corners are rounded, because the sheet runs down to the tab bar.
                val sheetShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
                // The sheet starts 176 - 28 = 148dp down the box, so it covers the hero's bottom
                // 28dp.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = (HERO_HEIGHT - HERO_SEAT).dp)
                        .peldetiaElevation(elevation = 10.dp, shape = sheetShape)
                        .clip(sheetShape)
                        .background(PeldetiaTheme.colors.shell)
                        .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = sheetShape),
                ) {
                    // Built once per composition and called for each transcript index in the items
                    // block below.
                    val itemContent = EmergencyCompanionItemContent(transcript, motion, openedWith, times, timeFormat, transcriptState)
                    // weight(1f) gives the list whatever height is left between the sheet's top
                    // and the upgrade line, field and tab bar.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 12.dp),
                    ) {
                        // These items exist only while the transcript is empty. They all disappear
                        // as soon as the first turn arrives. Their string keys cannot clash with
                        // the "turn-N" keys.
                        if (transcript.isEmpty()) {
                            item(key = "try-asking", content = tryAskingItemContent(::send))
                            item(key = "real-person-label", content = ComposableSingletons.EmergencyCompanionScreenKt.RealPersonLabel)
                            // Tapping the real-person row goes to the same SOS route as the
                            // header's SOS button.
                            item(key = "real-person") { RealPersonRow(onOpenSos) }
                            if (!instagramHidden) {
                                item(key = "instagram") {
                                    // onHide flips the saved flag, which removes this item from
                                    // the list on the next composition.
                                    PeldetiaInstagramCard(onHide = { instagramHidden = true }, modifier = Modifier.padding(top = 14.dp))
                                }
                            }
                        }
                        // Keys are the turn's position, so appending a turn keeps the earlier
                        // items' identity.
                        items(transcript.size, key = { "turn-$it" }) { index -> itemContent(this, index) }
                        // The validated part of a reply still arriving, then a thinking line while
                        // nothing of it has come yet.
                        val partial = liveReply
                        // At most one of the two items below shows. The live bubble shows whenever
                        // liveReply is not null, whatever the phase. The thinking line shows only
                        // when liveReply is null and the phase is PROCESSING.
                        if (partial != null) {
                            item(key = "live") { PeldetiaMessage(text = partial, time = null) }
                        } else if (phase == VoicePipelinePhase.PROCESSING) {
                            item(key = "thinking") {
                                // The 40dp start is the 32dp reply avatar plus its 8dp gap, so
                                // this line starts where reply bubbles do.
                                Text(
                                    text = "Peldetia is thinking…",
                                    style = PeldetiaTypography.chatStatus,
                                    color = PeldetiaTheme.colors.taupe,
                                    modifier = Modifier.padding(start = 40.dp, top = 8.dp),
                                )
                            }
                        }
                    }
                    // Out of smart replies: the way to more, above the field.
                    if (smartRepliesLeft == 0 && companionAiAvailable && !emergencyActive) {
                        // Shows only for a count of exactly 0. A null count never shows it, and
                        // neither does an emergency or phone-only mode.
                        Text(
                            text = "Out of smart replies for today. See what Peldetia+ adds",
                            style = PeldetiaTypography.chatStatus.copy(fontWeight = FontWeight.SemiBold),
                            color = PeldetiaTheme.colors.berry,
                            modifier = Modifier
                                .padding(horizontal = 18.dp, vertical = 4.dp)
                                .clickable(role = Role.Button, onClick = onUpgrade),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every keystroke writes draft. Because draft is saveable, a half-typed
                        // message survives rotation.
                        PeldetiaTextField(
                            value = draft,
                            onValueChange = { draft = it },
                            placeholder = "Message Peldetia",
                            modifier = Modifier.weight(1f),
                            accessibilityLabel = "Message Peldetia",
                        )
                        // Reads draft at the moment of the tap. send then trims it and ignores the
                        // tap if it is blank or a turn is already running.
                        RoundButton(PeldetiaIcons.arrowForward, "Send", onClick = { send(draft) })
                    }
                    // Chat is marked selected. The tab bar's SOS goes to onOpenSos like every
                    // other SOS entry on this screen.
                    PeldetiaTabBar(
                        selected = PeldetiaTab.Chat,
                        onSelect = onTabSelected,
                        onSos = onOpenSos,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * The chat's top row: back, Peldetia's face and status line, the talk and SOS shortcuts, then any
 * [actions]. [compact] uses a smaller face for list screens.
 */
@Composable
internal fun ChatHeader(
    phase: VoicePipelinePhase,
    recording: Boolean,
    onBack: () -> Unit,
    onStartVoice: () -> Unit,
    onOpenSos: (() -> Unit)?,
    actions: (@Composable () -> Unit)?,
    statusLine: String,
    compact: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control is labelled by semantics on its box, which is also what takes the tap.
        Box(
            modifier = Modifier
                .size(PeldetiaSpacing.minTouchTarget)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back" },
            contentAlignment = Alignment.Center,
            content = { ComposableSingletons.EmergencyCompanionScreenKt.BackIcon() },
        )
        // The when has no else, so it names every phase. A new VoicePipelinePhase value must be
        // mapped here before this compiles.
        PeldetiaAvatar(
            size = if (compact) 36.dp else 44.dp,
            action = when (phase) {
                VoicePipelinePhase.IDLE -> PeldetiaAction.Idle
                VoicePipelinePhase.LISTENING -> PeldetiaAction.Listening
                VoicePipelinePhase.PROCESSING -> PeldetiaAction.Processing
                VoicePipelinePhase.SPEAKING -> PeldetiaAction.Speaking
            },
        )
        // weight(1f) gives the name and status only the width left after the fixed buttons. A long
        // status line ends in an ellipsis on one line.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(text = "Peldetia", style = PeldetiaTypography.chatTitle, color = PeldetiaTheme.colors.cocoaInk)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A berry dot while the mic is open.
                if (recording) {
                    Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(PeldetiaTheme.colors.berry))
                }
                Text(
                    text = statusLine,
                    style = PeldetiaTypography.chatStatus,
                    color = PeldetiaTheme.colors.taupe,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The talk button always shows. SOS shows only when a handler is given, and any actions,
        // such as the chat menu, come last at the end side.
        RoundButton(PeldetiaIcons.mic, "Talk to Peldetia", onClick = onStartVoice)
        if (onOpenSos != null) RoundButton(PeldetiaIcons.suggestSos, "SOS", onClick = onOpenSos)
        actions?.invoke()
    }
}

/**
 * The greeting above the chat sheet: a script [title], a [signal] line and a small flower, with
 * [workspace] drawn over its end side when given. [recording] marks the signal with a dot.
 */
@Composable
internal fun ChatHero(
    workspace: (@Composable BoxScope.() -> Unit)?,
    recording: Boolean,
    modifier: Modifier = Modifier,
    title: String,
    signal: String,
) {
    // The hero has a fixed HERO_HEIGHT of 176dp. The sheet's top padding in the screen is worked
    // out from the same constant.
    Box(modifier = modifier.fillMaxWidth().height(HERO_HEIGHT.dp)) {
        // The 96dp end padding keeps the title and signal clear of the end side. The flower there
        // takes 28dp plus its 28dp end padding, 56dp in all.
        Column(modifier = Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 12.dp, end = 96.dp)) {
            Text(
                text = title,
                color = PeldetiaTheme.colors.berry,
                style = peldetiaScript.copy(fontSize = 34.sp, lineHeight = 38.sp),
            )
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (recording) {
                    Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(PeldetiaTheme.colors.berry))
                }
                Text(text = signal, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.cocoaInk)
            }
        }
        // A given workspace replaces the flower. It is drawn in the Box's scope, so it places
        // itself with align.
        if (workspace != null) {
            workspace()
        } else {
            PeldetiaFlower(
                color = PeldetiaTheme.colors.berry.copy(alpha = 0.55f),
                filled = false,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 28.dp).size(28.dp),
            )
        }
    }
}

/** A line under the header while an emergency runs; tapping it opens the emergency. */
@Composable
private fun EmergencyUnderwayBar(onOpen: () -> Unit) {
    // Full-width and clickable, so the whole strip is one button that opens the emergency.
    Text(
        text = "Emergency in progress. Tap to open it.",
        style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        color = PeldetiaTheme.colors.onEmergencyActive,
        modifier = Modifier
            .fillMaxWidth()
            .background(PeldetiaTheme.colors.colorEmergencyActive)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** The way to emergency services under "Prefer to talk to a real person?". */
@Composable
private fun RealPersonRow(onOpenSos: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // heightIn(min = 60dp) keeps the row at least that tall however small the text is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = 60.dp)
            .clip(shape)
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
            .clickable(role = Role.Button, onClick = onOpenSos)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no description, so the row is read by its text alone.
        Icon(PeldetiaIcons.callPhone, contentDescription = null, modifier = Modifier.size(20.dp), tint = PeldetiaTheme.colors.berry)
        Text(
            text = "Call emergency services",
            style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier.weight(1f).padding(start = 12.dp),
        )
        Icon(PeldetiaIcons.arrowForward, contentDescription = null, modifier = Modifier.size(18.dp), tint = PeldetiaTheme.colors.cocoa)
    }
}

/** A round icon button at the minimum touch size, labelled by [description]. */
@Composable
private fun RoundButton(icon: androidx.compose.ui.graphics.vector.ImageVector, description: String, onClick: () -> Unit) {
    // The label sits on the clickable box and the icon has none, so each button is announced once,
    // by description.
    Box(
        modifier = Modifier
            .size(PeldetiaSpacing.minTouchTarget)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = PeldetiaTheme.colors.berry)
    }
}
