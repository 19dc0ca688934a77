/*
 * Shows a modal bottom sheet for one conversation that offers rename, pin and delete, and reports
 * each choice back through the caller's callbacks without changing the entity itself. Three local
 * flags decide what appears under the header: the inline rename field, the delete confirmation, or
 * the default action list. The action list is the only way into either of the other two modes. The
 * private helpers below draw the action rows, the dividers and the pill buttons, and pick their
 * colours from destructive and filled flags.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * Bottom sheet for managing one conversation: rename, pin, delete.
 *
 * Visuals are plain Material 3 on the PeldetiaTheme tokens (shell / blush / berry),
 * with one exception: the delete actions render in the destructive error colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationActionsSheet(
    conversation: ConversationEntity,
    onRename: (title: String) -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing false for skipPartiallyExpanded lets the sheet stop at a half-open height on tall
    // screens before the user drags it fully open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Keyed by conversation.id so a different conversation never inherits another's dialog state.
    var renaming by remember(conversation.id) { mutableStateOf(false) }
    // The draft is set from the title when the sheet is first composed and again whenever the id
    // changes. If a new title arrives for the same id, the draft keeps whatever it already held.
    var draftTitle by remember(conversation.id) { mutableStateOf(conversation.title) }
    // This flag is reset by the same id key as the draft, so the confirmation never carries over
    // from one conversation to another.
    var confirmingDelete by remember(conversation.id) { mutableStateOf(false) }

    // A scrim tap or a swipe down calls onDismiss directly in every mode, so an open rename or
    // delete confirmation is dropped without calling onRename or onDelete.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = PeldetiaTheme.colors.surface,
    ) {
        // The horizontal and bottom padding are separate calls, giving 20dp on each side and 26dp
        // below the last row or button pair.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 26.dp),
        ) {
            // Header: pin or chat glyph, title, and a note on where the conversation is stored.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 40dp blush circle keeps the header height steady whichever glyph is
                // shown inside it.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.blush),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph follows conversation.pinned, so it changes only when the caller
                    // passes an updated entity after onTogglePin.
                    Icon(
                        imageVector = if (conversation.pinned) PeldetiaIcons.pinned else PeldetiaIcons.chat,
                        contentDescription = null, // decorative, title beside it names the chat
                        modifier = Modifier.size(19.dp),
                        tint = PeldetiaTheme.colors.berry,
                    )
                }
                // weight(1f) gives the text column all the width left after the 40dp badge, and
                // its 12dp start padding separates the text from the circle.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                ) {
                    // The title has no line limit, so a long title wraps and makes the header
                    // taller.
                    Text(
                        text = conversation.title,
                        color = PeldetiaTheme.colors.cocoaInk,
                        style = PeldetiaTypography.settingsRow.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // The check is an exact match on the string "SYNCED". Any other syncState,
                    // including a different letter case, shows the on-phone-only note.
                    Text(
                        text = if (conversation.syncState == "SYNCED") "Saved to your account" else "On this phone only",
                        modifier = Modifier.padding(top = 2.dp),
                        color = PeldetiaTheme.colors.taupe,
                        style = PeldetiaTypography.chatStatus,
                    )
                }
            }

            // Hairline rule between header and actions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(PeldetiaTheme.colors.shellEdge),
            )

            // Mode machinery: rename and delete-confirm are exclusive with the action list.
            when {
                // The branches are tested in order, renaming before confirmingDelete. Both flags
                // are set only from rows in the action list, and that list is hidden while either
                // mode is showing, so at most one of them is true.
                renaming -> {
                    // Rename prompt, an inline field instead of a nested dialog.
                    val fieldShape = RoundedCornerShape(16.dp)
                    // Clipping before the background and giving the border the same 16dp shape
                    // keeps the fill and the outline on the same rounded edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .heightIn(min = 52.dp)
                            .clip(fieldShape)
                            .background(PeldetiaTheme.colors.shell)
                            .border(1.dp, PeldetiaTheme.colors.shellEdge, fieldShape)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // singleLine stops Enter from adding a line break. No keyboard action is
                        // set up, so the Save name button is the only path to onRename.
                        BasicTextField(
                            value = draftTitle,
                            onValueChange = { draftTitle = it },
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "Conversation name" },
                            textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
                            singleLine = true,
                            cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
                        )
                    }
                    // Aligning to the top keeps both pills level even if one label wraps and grows
                    // taller.
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                        SheetButton(
                            label = "Cancel",
                            modifier = Modifier.weight(1f),
                            filled = false,
                            onClick = {
                                // Reset the draft so a later rename never starts from an abandoned edit.
                                draftTitle = conversation.title
                                renaming = false
                            },
                        )
                        // With a 12dp gap between two weight-1 buttons, each button takes half of
                        // the width that remains.
                        Spacer(Modifier.size(12.dp))
                        // The draft goes to onRename exactly as typed, even if it is empty or
                        // unchanged. renaming stays true here, so the field stays on screen until
                        // the caller closes the sheet or passes a different conversation.
                        SheetButton(
                            label = "Save name",
                            modifier = Modifier.weight(1f),
                            filled = true,
                            onClick = { onRename(draftTitle) },
                        )
                    }
                }

                // The warning uses the same "SYNCED" test as the header, so a synced conversation
                // also warns about removal from the account.
                confirmingDelete -> {
                    // Second tap required before the conversation is deleted.
                    Text(
                        text = if (conversation.syncState == "SYNCED") {
                            "This removes the conversation from this phone and from your account, " +
                                "everywhere you're signed in. It cannot be undone."
                        } else {
                            "This removes the conversation from this phone. It cannot be undone."
                        },
                        modifier = Modifier.padding(top = 16.dp),
                        color = PeldetiaTheme.colors.cocoaInk,
                        style = PeldetiaTypography.chatStatus,
                    )
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.Top) {
                        // Clearing the flag brings the action list back. The sheet stays open and
                        // onDelete is not called.
                        SheetButton(
                            label = "Keep it",
                            modifier = Modifier.weight(1f),
                            filled = false,
                            onClick = { confirmingDelete = false },
                        )
                        Spacer(Modifier.size(12.dp))
                        // The destructive exception: only the confirm action wears the error red.
                        SheetButton(
                            label = "Delete",
                            modifier = Modifier.weight(1f),
                            filled = false,
                            destructive = true,
                            onClick = onDelete,
                        )
                    }
                }

                else -> {
                    // Opening the field reuses the current draft, which Cancel resets to the title
                    // whenever an edit is abandoned.
                    SheetRow(icon = PeldetiaIcons.editPhoto, label = "Rename", onClick = { renaming = true })
                    SheetDivider()
                    // Both states use the same pinned icon and only the label changes. The sheet
                    // holds no pin state of its own, so the label flips only after the caller
                    // sends the toggled entity.
                    SheetRow(
                        icon = PeldetiaIcons.pinned,
                        label = if (conversation.pinned) "Unpin from the top" else "Pin to the top",
                        onClick = onTogglePin,
                    )
                    SheetDivider()
                    // Tapping this row only switches the sheet to the confirmation. onDelete is
                    // never called from the action list itself.
                    SheetRow(
                        icon = PeldetiaIcons.failed,
                        label = "Delete this conversation",
                        destructive = true,
                        onClick = { confirmingDelete = true },
                    )
                }
            }
        }
    }
}

/**
 * One action row: an icon, the label, a full-width clickable region.
 * Role.Button keeps the semantic role; the label doubles as the content description
 * so TalkBack reads the row as a button.
 */
@Composable
private fun SheetRow(
    icon: ImageVector,
    label: String,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // Destructive rows wear the error red; everything else stays calm berry/ink.
    val iconColor = if (destructive) PeldetiaTheme.colors.colorStatusFailed else PeldetiaTheme.colors.berry
    // Both colours come from the same flag, so the icon and the label of a row always share the
    // same tone.
    val textColor = if (destructive) PeldetiaTheme.colors.colorStatusFailed else PeldetiaTheme.colors.cocoaInk
    // clickable comes before the padding, so the 15dp vertical padding is part of the tap and
    // ripple area. heightIn makes sure short rows still meet the minimum touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PeldetiaSpacing.minTouchTarget)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 20dp icon keeps the labels in every row lined up at the same start position.
        Icon(
            imageVector = icon,
            contentDescription = null, // decorative, the row's content description carries the label
            tint = iconColor,
            modifier = Modifier.size(20.dp),
        )
        // The 14dp start padding is the only gap between the icon and the label, because the row
        // has no Spacer.
        Text(
            text = label,
            modifier = Modifier.padding(start = 14.dp),
            color = textColor,
            style = PeldetiaTypography.settingsRow,
        )
    }
}

/** Hairline between rows. */
@Composable
private fun SheetDivider() {
    // At 0.6 alpha this line is fainter than the full-opacity rule under the header, so the gaps
    // between actions look lighter than the header break.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(PeldetiaTheme.colors.shellEdge.copy(alpha = 0.6f)),
    )
}

/**
 * A pill action. Tonal (shell-filled) is the default "decline / cancel" answer;
 * filled berry the primary; destructive turns the fill to the error colour with
 * on-colour ink.
 */
@Composable
private fun SheetButton(
    label: String,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // The when is checked in order, so destructive takes precedence over filled. Delete passes
    // filled=false with destructive=true and gets the error fill, and a button with both flags set
    // would get it too.
    val background = when {
        destructive -> PeldetiaTheme.colors.colorStatusFailed
        filled -> PeldetiaTheme.colors.berry
        else -> PeldetiaTheme.colors.shell
    }
    // Both solid fills, berry and error, use onBerry ink. The shell pill uses cocoaInk so its text
    // stays readable on the light fill.
    val textColor = if (destructive || filled) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.cocoaInk
    // The caller's modifier comes first, so a Row weight applies to the whole pill. Clipping to
    // 25dp before the background and before clickable keeps both the fill and the ripple inside
    // the rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = PeldetiaSpacing.minTouchTarget)
            .clip(RoundedCornerShape(25.dp))
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is drawn a second time as the semantics description, so the visible text and
        // the spoken text always match.
        Text(
            text = label,
            color = textColor,
            style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
