/*
 * Draws the user's chats with the companion over a photo backdrop: a compact header, a hero
 * carrying a storage message, and a rounded sheet that holds a lazy list. The caller owns both the
 * conversation list and the search query. The screen never filters anything itself; it only
 * reports text edits and taps through its callbacks. Inside the list, dayGroupOf sorts
 * conversations into day groups, and each group is drawn as a heading followed by one card of
 * rows. shortTimeOf labels each row's time, and both time helpers take an explicit now so a caller
 * can pin the clock.
 */
package com.peldetia.feature.companion

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaAvatar
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaPhotoBackdrop
import com.peldetia.designsystem.components.PeldetiaSectionLabel
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.peldetiaScript
import java.util.Calendar
import java.util.Locale

/** One day in milliseconds. */
private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/** At this many or fewer conversations, the "try asking about" topics are shown. */
private const val FEW_CHATS = 3

/**
 * The conversations with the companion, grouped by day, with search, shortcuts, topic suggestions
 * and an optional tab bar at the foot.
 */
@Composable
fun ConversationsScreen(
    conversations: List<ConversationEntity>,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpen: (String) -> Unit,
    onNewConversation: () -> Unit,
    onConversationActions: (String) -> Unit,
    signedIn: Boolean,
    accountBackupAvailable: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAsk: (String) -> Unit = {},
    onStartVoice: () -> Unit = {},
    onSos: (() -> Unit)? = null,
    onSelectTab: ((PeldetiaTab) -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
) {
    // The backdrop fills the screen and takes the caller's modifier. The scrim and the content
    // column are stacked inside it, so the order of these two children decides what is drawn over
    // what.
    PeldetiaPhotoBackdrop(
        modifier = modifier.fillMaxSize().background(PeldetiaTheme.colors.cream),
    ) {
        // A cream scrim over the photograph keeps the list readable.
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

        // The system bar paddings go on this column rather than on the backdrop, so the photo and
        // scrim still reach behind the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // The count appears only while no search runs and there is at least one chat. With a
            // search typed, the caller's list may be a filtered subset, so a count would mislead.
            val personLine = if (query.isBlank() && conversations.isNotEmpty()) {
                // For example, one conversation gives "1 chat with me" and three give "3 chats
                // with me".
                if (conversations.size == 1) "1 chat with me" else "${conversations.size} chats with me"
            } else {
                "Your chats with me"
            }
            // The phase is fixed at idle and recording at false, because no voice session runs on
            // this screen.
            ChatHeader(
                phase = VoicePipelinePhase.IDLE,
                recording = false,
                onBack = onBack,
                onStartVoice = onStartVoice,
                onOpenSos = onSos,
                actions = null,
                statusLine = personLine,
                compact = true,
            )

            // The list sheet overlaps the lower part of the hero.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The signal picks one of three messages. Not signed in wins first, whatever the
                // backup flag says. After that, accountBackupAvailable chooses between the account
                // message and the phone-only message.
                ChatHero(
                    workspace = null,
                    recording = false,
                    modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 12.dp),
                    title = "Your\nchats",
                    signal = if (!signedIn) {
                        "Sign in and I can keep these for you."
                    } else if (accountBackupAvailable) {
                        "Kept on your account, so they follow you to a new phone."
                    } else {
                        "Kept on this phone. They can't follow you to another one yet."
                    },
                )
                // Only the top corners are rounded, because the sheet runs down to the bottom of
                // the screen.
                val listShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
                // Modifier order matters here. Elevation comes before clip so the shadow is not
                // cut off. Clip comes before background so the fill follows the rounded corners.
                // The border is drawn last, on top of the fill.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = (HERO_HEIGHT - HERO_SEAT).dp)
                        .peldetiaElevation(elevation = 10.dp, shape = listShape)
                        .clip(listShape)
                        .background(PeldetiaTheme.colors.shell)
                        .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = listShape),
                ) {
                    // One motion object is created for the whole list and shared by every day
                    // heading.
                    val motion = rememberListItemMotion()
                    // The list takes the remaining height with weight(1f), which leaves room below
                    // it for the optional tab bar.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 12.dp),
                    ) {
                        // The search field is always the first item, even when there are no
                        // conversations. This means a search that matches nothing can still be
                        // edited or cleared.
                        item(key = "search") { SearchField(query, onQueryChange) }
                        // Shortcuts are hidden while a search runs, so results sit directly under
                        // the field.
                        if (query.isBlank()) {
                            item(key = "shortcuts") {
                                ChatShortcutsCard(onNewConversation, onStartVoice, onOpenSettings)
                            }
                        }

                        // The empty state depends on the query: a non-blank query means the search
                        // found nothing, while a blank one means no chats exist yet.
                        if (conversations.isEmpty()) {
                            item(key = "empty") { EmptyConversations(searching = query.isNotBlank()) }
                        }

                        // groupBy keeps the caller's order inside each group. Any sorting, such as
                        // by time or pinned state, must be done before the list is passed in.
                        val grouped = conversations.groupBy { dayGroupOf(it.updatedAtEpochMillis) }
                        // Groups are drawn in the enum's declaration order. Groups with no
                        // conversations are skipped entirely, heading included.
                        DayGroup.entries.forEach { group ->
                            val forGroup = grouped[group].orEmpty()
                            if (forGroup.isNotEmpty()) {
                                // Keys are built from the group name, which is unique per enum
                                // entry. This keeps them distinct from each other and from the
                                // fixed keys such as "search" and "privacy".
                                item(key = "heading-${group.name}") { HeadingItem(motion, group) }
                                // A whole group is a single lazy item, so all of its rows are
                                // composed together rather than one by one as they scroll into
                                // view.
                                item(
                                    key = "card-${group.name}",
                                    content = conversationRowItemContent(motion, forGroup, onOpen, onConversationActions),
                                )
                            }
                        }

                        // Topic suggestions while no search runs and there are only a few chats.
                        if (query.isBlank() && conversations.size <= FEW_CHATS) {
                            // With a blank query and three or fewer chats, the section shows. This
                            // includes the case of zero chats, where it appears below the empty
                            // message.
                            item(key = "try-asking") { TryAskingSection(onAsk) }
                        }

                        // The privacy note is always the last item in the list.
                        item(key = "privacy") { PrivacyItem() }
                    }

                    // With no tab callback, no bar is drawn and the list uses the full height of
                    // the sheet.
                    if (onSelectTab != null) {
                        // A null onSos makes the bar's SOS tap do nothing, because of the safe
                        // call.
                        PeldetiaTabBar(
                            selected = PeldetiaTab.Chat,
                            onSelect = onSelectTab,
                            onSos = { onSos?.invoke() },
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped search box: a round icon badge followed by a single-line text field that reports
 * every edit straight to the caller.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val searchShape = PeldetiaShapes.pill
    Row(
        modifier = modifier
            .heightIn(min = 50.dp)
            .peldetiaElevation(elevation = 4.dp, shape = searchShape)
            .clip(searchShape)
            .background(PeldetiaTheme.colors.shell)
            .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = searchShape)
            .padding(start = 6.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is decorative. Its icon has no description, because the field below carries
        // the accessible label.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(PeldetiaTheme.colors.blush),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = PeldetiaIcons.searchConversations,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = PeldetiaTheme.colors.berry,
            )
        }
        // The field keeps no text state of its own. It shows whatever query the caller passes
        // back, so an edit appears only after onQueryChange leads to a new query.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only when the query is empty. Text made only of spaces
                    // hides it, even though the rest of the screen treats such a query as blank.
                    if (query.isEmpty()) {
                        Text(
                            text = "Search your chats",
                            color = PeldetiaTheme.colors.taupe,
                            style = PeldetiaTypography.body,
                        )
                    }
                    // inner() draws the editable text itself. Without this call the field would
                    // show no text or cursor.
                    inner()
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .semantics { contentDescription = "Search conversations" },
        )
    }
}

/**
 * One conversation line: avatar with an optional pin badge, title and preview, time and sync icon,
 * and a separate options button.
 */
@Composable
private fun ConversationRow(
    entity: ConversationEntity,
    onOpen: () -> Unit,
    onOptions: () -> Unit,
) {
    // Only the exact string "SYNCED" counts as saved. Every other sync state is shown as on this
    // phone only.
    val synced = entity.syncState == "SYNCED"
    // Read aloud by a screen reader, so the badge's meaning is not visual-only.
    val cloudState = if (synced) "Saved to your account" else "On this phone only"
    // The whole row opens the chat. The options button further along has its own click handler, so
    // tapping it does not also open the chat.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics {
                // The row is announced as title, preview and storage state, in that order, as one
                // sentence.
                contentDescription = "${entity.title}. ${entity.lastMessagePreview}. $cloudState"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // This ringed circle is slightly larger than the avatar inside it, which leaves a thin
            // border showing around the avatar.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(PeldetiaTheme.colors.blush)
                    .border(width = 1.5.dp, color = PeldetiaTheme.colors.shell, shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) { PeldetiaAvatar(size = 40.dp) }
            // The pin badge sits in the outer Box, aligned to its bottom-end corner, so it
            // overlaps the avatar's edge.
            if (entity.pinned) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.berry),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = PeldetiaIcons.pinned,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = PeldetiaTheme.colors.onBerry,
                    )
                }
            }
        }
        // Taking the remaining width with weight(1f) keeps the time and options pinned to the end.
        // Long titles and previews are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = entity.title,
                color = PeldetiaTheme.colors.cocoaInk,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PeldetiaTypography.settingsRow.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = entity.lastMessagePreview,
                color = PeldetiaTheme.colors.taupe,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PeldetiaTypography.chatStatus,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The time, and whether the chat is saved to the account or only on this phone.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = shortTimeOf(entity.updatedAtEpochMillis),
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
            // The icon and its tint both follow the same synced flag. Its meaning is already
            // spoken through the row's description.
            Icon(
                imageVector = if (synced) PeldetiaIcons.syncedToAccount else PeldetiaIcons.waitingToSync,
                contentDescription = null,
                modifier = Modifier.padding(top = 4.dp).size(14.dp),
                tint = if (synced) PeldetiaTheme.colors.colorStatusConfirmed else PeldetiaTheme.colors.colorStatusPending,
            )
        }
        // The options target uses the design system's minimum touch size, even though the icon
        // inside is smaller.
        Box(
            modifier = Modifier
                .size(PeldetiaSpacing.minTouchTarget)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onOptions)
                .semantics { contentDescription = "Options for ${entity.title}" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = PeldetiaIcons.moreOptions,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PeldetiaTheme.colors.taupe,
            )
        }
    }
}

/**
 * The message shown when there are no conversations to list. It comes in a searching wording and a
 * no-chats-yet wording.
 */
@Composable
private fun EmptyConversations(searching: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (searching) "Nothing matches that" else "No chats yet",
            color = PeldetiaTheme.colors.berry,
            style = peldetiaScript.copy(fontSize = 28.sp, lineHeight = 34.sp),
        )
        Text(
            text = if (searching) {
                "Try another word from what you talked about."
            } else {
                "Anything you ask me is kept here for you."
            },
            color = PeldetiaTheme.colors.taupe,
            textAlign = TextAlign.Center,
            style = PeldetiaTypography.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp),
        )
    }
}

/**
 * A card of quick actions. New chat and Talk are always present; the settings shortcut appears
 * only when a settings callback is given.
 */
@Composable
private fun ChatShortcutsCard(
    onNewConversation: () -> Unit,
    onStartVoice: () -> Unit,
    onOpenSettings: (() -> Unit)?,
) {
    val cardShape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp)
            .peldetiaElevation(elevation = 3.dp, shape = cardShape)
            .clip(cardShape)
            .background(PeldetiaTheme.colors.surface)
            .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = cardShape)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        ChatShortcut(PeldetiaIcons.textChat, "New chat", "Start a new conversation", onNewConversation)
        ChatShortcut(PeldetiaIcons.mic, "Talk", "Talk to Peldetia instead", onStartVoice)
        if (onOpenSettings != null) {
            // The visible label and the spoken description are the same word here.
            ChatShortcut(PeldetiaIcons.settingsGeneral, "Settings", "Settings", onOpenSettings)
        }
    }
}

/**
 * A single icon-over-label button used inside the shortcuts card.
 */
@Composable
private fun ChatShortcut(
    icon: ImageVector,
    label: String,
    description: String,
    onClick: () -> Unit,
) {
    // Merging descendants with an explicit description makes a screen reader announce the
    // description once, instead of the icon and label separately.
    Column(
        // The tap covers the whole column, label included.
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = description }
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(PeldetiaTheme.colors.blush.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = PeldetiaTheme.colors.berry,
            )
        }
        Text(
            text = label,
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.5.sp),
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** The topics offered in the "Try asking about" section; tapping one sends its message. */
internal val TRY_ASKING: List<AskAbout> = listOf(
    AskAbout(
        icon = PeldetiaIcons.suggestSos,
        title = "Staying safe",
        detail = "How SOS works, and what to do in a fire or typhoon.",
        message = "How does SOS work?",
    ),
    AskAbout(
        icon = PeldetiaIcons.heroProfile,
        title = "Feeling calmer",
        detail = "Breathing, a hard day, or someone to listen.",
        message = "Can you help me feel calmer?",
    ),
    AskAbout(
        icon = PeldetiaIcons.suggestGoBag,
        title = "Getting ready",
        detail = "Go-bags, and preparing for floods and earthquakes.",
        message = "What goes in a go-bag?",
    ),
    AskAbout(
        icon = PeldetiaIcons.suggestSchool,
        title = "Study help",
        detail = "Explanations, summaries and practice questions.",
        message = "Can you help me with my schoolwork?",
    ),
)

/**
 * Draws the heading and one tappable card per entry in TRY_ASKING. Tapping a card passes that
 * topic's message to onAsk.
 */
@Composable
internal fun TryAskingSection(onAsk: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading row is a flower mark, the script title, and a rule that takes the leftover
        // width.
        Row(modifier = Modifier.padding(start = 2.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            PeldetiaFlower(color = PeldetiaTheme.colors.berry.copy(alpha = 0.85f), filled = true, modifier = Modifier.size(16.dp))
            Text(
                text = "Try asking about",
                color = PeldetiaTheme.colors.berry,
                style = peldetiaScript.copy(fontSize = 24.sp, lineHeight = 28.sp),
                modifier = Modifier.padding(start = 8.dp),
            )
            // A hairline rule after the heading.
            Box(Modifier.padding(start = 12.dp).weight(1f).height(1.dp).background(PeldetiaTheme.colors.berry.copy(alpha = 0.20f)))
        }
        // Cards appear in list order and are spaced by the column's spacedBy arrangement.
        TRY_ASKING.forEach { topic ->
            val shape = RoundedCornerShape(20.dp)
            // The card is announced as its title and detail. Its icons carry no description, so
            // they are not read out.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .peldetiaElevation(3.dp, shape)
                    .clip(shape)
                    .background(PeldetiaTheme.colors.surface)
                    .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
                    .clickable(role = Role.Button) { onAsk(topic.message) }
                    .semantics(mergeDescendants = true) { contentDescription = "${topic.title}. ${topic.detail}" }
                    .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(PeldetiaTheme.colors.blush.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(topic.icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = PeldetiaTheme.colors.berry) }
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
                    Text(
                        text = topic.title,
                        color = PeldetiaTheme.colors.cocoaInk,
                        style = PeldetiaTypography.label.copy(fontSize = 14.5.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        text = topic.detail,
                        color = PeldetiaTheme.colors.taupe,
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, lineHeight = 16.sp),
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                Icon(PeldetiaIcons.arrowForward, contentDescription = null, modifier = Modifier.size(18.dp), tint = PeldetiaTheme.colors.cocoa)
            }
        }
    }
}

/** The rows of one day's card, divided by thin lines. */
@Composable
internal fun ConversationRowsCardContent(
    rows: List<ConversationEntity>,
    onOpen: (String) -> Unit,
    onConversationActions: (String) -> Unit,
) {
    rows.forEachIndexed { index, conversation ->
        if (index > 0) RowDivider()
        // Each row captures its own conversation's id. Open and options therefore always report
        // the id of the row that was tapped.
        ConversationRow(
            entity = conversation,
            onOpen = { onOpen(conversation.id) },
            onOptions = { onConversationActions(conversation.id) },
        )
    }
}

/** A day group's heading, moving with the list's row motion. */
@Composable
private fun LazyItemScope.HeadingItem(motion: ListItemMotion, group: DayGroup) {
    PeldetiaSectionLabel(
        text = group.label,
        modifier = Modifier
            .animateItem(fadeInSpec = motion.fadeIn, placementSpec = motion.placement, fadeOutSpec = motion.fadeOut)
            .padding(start = 6.dp, bottom = 8.dp),
    )
}

/** The closing note on where the chats are kept. */
@Composable
private fun PrivacyItem() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(PeldetiaIcons.privacy, contentDescription = null, modifier = Modifier.size(14.dp), tint = PeldetiaTheme.colors.taupe)
        Text(
            text = "Only you can see your chats. Delete any of them from its options.",
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, lineHeight = 16.sp),
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/**
 * A thin line between rows within a day card. It is indented from the start rather than running
 * the full width.
 */
@Composable
private fun RowDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 62.dp)
            .height(1.dp)
            .background(PeldetiaTheme.colors.shellEdge),
    )
}

/** Which of the list's day groups a timestamp falls in: today, yesterday or earlier. */
fun dayGroupOf(epochMillis: Long, nowEpochMillis: Long = System.currentTimeMillis()): DayGroup {
    // Each call works out midnight again from the given now.
    val startOfToday = startOfDay(nowEpochMillis)
    return when {
        // Any timestamp at or after today's midnight counts as today, including timestamps in the
        // future.
        epochMillis >= startOfToday -> DayGroup.TODAY
        // The yesterday window starts one DAY_MILLIS before today's midnight. For example, at
        // 10:00 a timestamp from 20:00 the day before is yesterday, while 23:00 two days back is
        // earlier.
        epochMillis >= startOfToday - DAY_MILLIS -> DayGroup.YESTERDAY
        else -> DayGroup.EARLIER
    }
}

/** Midnight at the start of the day a timestamp falls on. */
private fun startOfDay(epochMillis: Long): Long = Calendar.getInstance().apply {
    // Calendar.getInstance uses the device's default time zone, so day boundaries follow local
    // time and not UTC.
    timeInMillis = epochMillis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** A time the list can show: clock time for today, a weekday for this week, a date for older. */
fun shortTimeOf(
    epochMillis: Long,
    nowEpochMillis: Long = System.currentTimeMillis(),
): String {
    // The Calendar is needed because DateFormat.format here takes a Calendar, not a bare
    // millisecond value.
    val saved = Calendar.getInstance().apply { timeInMillis = epochMillis }
    // The same grouping as the list headings is used here, so a row's label always agrees with the
    // heading it sits under.
    val group = dayGroupOf(epochMillis, nowEpochMillis)
    return when (group) {
        // Today's entries show the clock time on a 12-hour clock with an AM or PM marker.
        DayGroup.TODAY -> DateFormat.format("h:mm a", saved).toString()
        DayGroup.YESTERDAY -> "Yesterday"
        DayGroup.EARLIER -> {
            // The seven-day limit is measured back from now, not from midnight. For example, with
            // now on a Wednesday at 10:00, a timestamp from Monday at 15:00 is 43 hours old, so it
            // falls under the weekday pattern. A timestamp ten days old gets the day and month
            // instead.
            val pattern = if (nowEpochMillis - epochMillis < 7 * DAY_MILLIS) "EEE" else "d MMM"
            // The first character is then made upper case in the default locale. This covers
            // locales whose weekday or month names begin in lower case.
            DateFormat.format(pattern, saved).toString()
        }
    }.replaceFirstChar { it.uppercase(Locale.getDefault()) }
}
