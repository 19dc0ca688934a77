/*
 * Renders a finished conversation as a scrollable, read-only transcript placed between a header
 * and a single action button. The screen receives the conversation record and its already-loaded
 * messages as parameters and loads nothing itself. Navigation goes out through the onBack and
 * onContinueInNewConversation callbacks. A vertical column stacks three parts: a header with the
 * title and sync status, a lazy list of message bubbles that ends in a closing note, and a
 * full-width button pinned below the list. Message times use the device's time format.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPageBackdrop
import java.util.Date

/** Read-only transcript of a past conversation. */
@Composable
fun ConversationDetailScreen(
    conversation: ConversationEntity,
    messages: List<ConversationMessageEntity>,
    onBack: () -> Unit,
    onContinueInNewConversation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The formatter is remembered and keyed on context, so it is built once per context rather
    // than on every recomposition. getTimeFormat follows the user's 12- or 24-hour setting.
    val timeFormat = remember(context) { android.text.format.DateFormat.getTimeFormat(context) }
    // Matches the exact string "SYNCED". Any other value, including a different casing, is shown
    // as stored on this phone only.
    val synced = conversation.syncState == "SYNCED"
    PeldetiaPageBackdrop(modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back target is sized to minTouchTarget and clipped to a circle so the press
                // ripple stays round. The spoken label comes from this Box's semantics, which is
                // why the icon inside has no content description.
                Box(
                    modifier = Modifier
                        .size(PeldetiaSpacing.minTouchTarget)
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = onBack)
                        .semantics { contentDescription = "Back to conversations" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = PeldetiaIcons.chevronBack,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = PeldetiaTheme.colors.cocoaInk,
                    )
                }
                // weight(1f) gives the title column whatever width the back button leaves. A long
                // title then ellipsizes on one line instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                    Text(
                        text = conversation.title,
                        style = PeldetiaTypography.chatTitle,
                        color = PeldetiaTheme.colors.cocoaInk,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The same synced flag picks the icon, its tint and the label below, so
                        // the three always agree.
                        Icon(
                            imageVector = if (synced) PeldetiaIcons.syncedToAccount else PeldetiaIcons.waitingToSync,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = if (synced) PeldetiaTheme.colors.colorStatusConfirmed else PeldetiaTheme.colors.colorStatusPending,
                        )
                        Text(
                            text = if (synced) "Saved to your account" else "On this phone only",
                            style = PeldetiaTypography.chatStatus,
                            color = PeldetiaTheme.colors.taupe,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }

            // weight(1f) gives the list all the vertical space between the header and the button.
            // This keeps the button on screen however many messages there are.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Rows are keyed by message id so each row keeps its state when the list changes.
                // Ids must be unique within messages, because LazyColumn throws on duplicate keys.
                items(messages.size, key = { messages[it].id }) { index ->
                    val message = messages[index]
                    val time = timeFormat.format(Date(message.sentAtEpochMillis))
                    // Only a speaker of exactly "PELDETIA" renders as Peldetia's message. Every other
                    // speaker value, including unexpected ones, takes the user branch.
                    if (message.speaker == "PELDETIA") {
                        PeldetiaMessage(text = message.text, time = time)
                    } else {
                        // Every user message takes its synced flag from the conversation's
                        // syncState.
                        UserMessage(text = message.text, time = time, synced = synced)
                    }
                }
                // The closing note always follows the messages and still appears when messages is
                // empty. Its fixed key keeps its identity separate from the per-message keys.
                item(key = "ended") {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = PeldetiaSpacing.sm),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "You and Peldetia talked this through",
                            style = PeldetiaTypography.chatStatus,
                            color = PeldetiaTheme.colors.taupe,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // The modifier order shapes this button. The first padding sets the outer margin. clip
            // and background then paint the rounded berry pill, and clickable comes after clip so
            // the ripple stays inside the rounded shape. The last padding adds 15dp above and
            // below the label inside the clickable area, which makes the whole pill tappable.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(PeldetiaTheme.colors.berry)
                    .clickable(role = Role.Button, onClick = onContinueInNewConversation)
                    .semantics { contentDescription = "Ask Peldetia something new" }
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This visible text matches the semantics label set on the Box above.
                Text(
                    text = "Ask Peldetia something new",
                    style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
                    color = PeldetiaTheme.colors.onBerry,
                )
            }
        }
    }
}
