/*
 * Shows the user's emergency contacts from a repository, lets them edit or remove a person, and
 * asks for confirmation before a removal. FamilyFriendsScreen holds two pieces of state: the
 * loaded list and the index of a pending removal. It loads the list once per userId and passes
 * both states to FamilyFriendsContent. When an index is set, it draws the confirm dialog.
 * Confirming clears the index and then launches removeContact in the screen's coroutine scope.
 * PersonRow draws one contact with its own overflow menu, and peldetiaLine picks a sentence based on
 * how many people are in the circle.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaDialogLink
import com.peldetia.designsystem.components.PeldetiaRoomDialog
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.PeldetiaWideButton

import kotlinx.coroutines.launch

@Composable
fun FamilyFriendsScreen(
    profileRepository: EmergencyProfileRepository,
    userId: String,
    onBack: () -> Unit,
    onAddSomeone: () -> Unit,
    onEditContact: (index: Int) -> Unit,
    onTabSelected: (PeldetiaTab) -> Unit = {},
    onSos: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Null means the first load has not finished yet. loadContacts only ever assigns a non-null
    // list, so null never comes back after that.
    val contacts = remember { mutableStateOf<List<EmergencyContact>?>(null) }
    // Position in people of the contact waiting for removal confirmation. Null means no dialog is
    // shown.
    val removeIndex = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on userId, so a new user cancels any running load and starts a fresh one. Recomposing
    // with the same userId does not reload.
    LaunchedEffect(userId) { loadContacts(profileRepository, userId, contacts) }

    // Until the first load finishes, the null list is treated as empty.
    val people = contacts.value.orEmpty()
    // Five is the same threshold peldetiaLine treats as a full circle.
    val atLimit = people.size >= MAX_FAMILY_CONTACTS

    CirclePageBackdrop(modifier = modifier.fillMaxSize()) {
        FamilyFriendsContent(
            onTabSelected = onTabSelected,
            onSos = onSos,
            onBack = onBack,
            people = people,
            atLimit = atLimit,
            onAddSomeone = onAddSomeone,
            contacts = contacts,
            onEditContact = onEditContact,
            removeIndex = removeIndex,
        )
    }

    // getOrNull drops an index that no longer fits the list. For example, index 3 after the list
    // has shrunk to 2 entries yields null, and no dialog is drawn.
    val target = removeIndex.value?.let { people.getOrNull(it) }
    if (target != null) {
        PeldetiaRoomDialog(
            label = "FAMILY & FRIENDS",
            title = "Remove ${target.name}?",
            message = "They won't be texted if an emergency starts.",
            primaryLabel = "Remove",
            onPrimary = {
                val idx = removeIndex.value
                removeIndex.value = null
                if (idx != null) {
                    // The index is copied before the state is cleared, so the dialog closes at
                    // once while removal runs in the background. Removal is identified by
                    // position, not by the contact object.
                    scope.launch { removeEmergencyContact(profileRepository, userId, idx, contacts, ::loadContacts) }
                }
            },
            onDismiss = { removeIndex.value = null },
            links = listOf(
                PeldetiaDialogLink("Keep ${target.name}", { removeIndex.value = null }),
            ),
        )
    }
}

/** Refreshes [contacts] from the repository. A failed read yields an empty list. */
private suspend fun loadContacts(
    repo: EmergencyProfileRepository,
    userId: String,
    contacts: MutableState<List<EmergencyContact>?>,
) {
    // A missing profile and a thrown read error both end as an empty list, so the screen cannot
    // tell "no contacts" from "read failed".
    contacts.value = runCatching { repo.getProfile(userId)?.contacts.orEmpty() }
        .getOrDefault(emptyList())
}

/** The Peldetia line for the circle: a full circle is checked first, one person is
 *  named, two or more are referred to by count. */
internal fun peldetiaLine(people: List<EmergencyContact>): String = when {
    // Order matters: the size check of five or more runs before the one- and two-person cases.
    // With six contacts, the result is the full-circle line, never "all 6". The else branch is
    // reached only for three or four people.
    people.isEmpty() ->
        "Who should I tell first if you need help? Nanay, Ate, a close friend?"
    people.size >= MAX_FAMILY_CONTACTS ->
        "Your circle is full. That's 5 people who'll know."
    people.size == 1 -> {
        val who = people.first().name.trim().ifBlank { "them" }
        "I'll text $who first if anything happens, and again when you're safe."
    }
    people.size == 2 ->
        "I'll text both of them at once if anything happens, and again when you're safe."
    else ->
        "I'll text all ${people.size} of them at once if anything happens, " +
            "and again when you're safe."
}

/**
 * One people row: tinted avatar, name + a relationship tag, the phone number
 * (taupe, or the failed color when there is none), a trailing chevron, and an
 * overflow button (Edit / Remove). The row body is itself a tap target that
 * opens edit (role=Button) so the whole person is reachable, not just the
 * small affix.
 *
 * The relationship tag is omitted when blank or when it merely echoes the name
 * (a tag that repeats the name adds nothing).
 */
@Composable
internal fun PersonRow(
    contact: EmergencyContact,
    index: Int,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    // Menu open state is kept separately for each row, so opening one row's menu leaves the others
    // closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Only decides the color of the number line. The text always comes from displayNumber, whether
    // or not a number exists.
    val hasNumber = !contact.phoneNumber.isNullOrBlank()
    val number = displayNumber(contact.phoneNumber)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onEdit)
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so a screen reader announces the row as one phrase. It
                // reads the same number text that is shown on screen.
                contentDescription = "${contact.name}, $number. Tap to edit."
            }
            .padding(start = 16.dp, end = 4.dp, top = 14.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint is chosen by list position and reused for the relationship tag, so avatar and
        // tag always match. After a removal, later rows shift index and may change tint.
        PersonAvatar(name = contact.name, color = personTint(index))

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = contact.name,
                    style = PeldetiaTypography.label.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = PeldetiaTheme.colors.cocoaInk,
                )
                // Only the name is trimmed, and the comparison ignores case. For example, name
                // "Ate" with relationship "ate" shows no tag.
                val rel = contact.relationship?.takeIf {
                    it.isNotBlank() && !it.equals(contact.name.trim(), ignoreCase = true)
                }
                if (rel != null) {
                    RefTag(rel, color = personTint(index), modifier = Modifier.padding(start = 8.dp))
                }
            }
            Text(
                text = number,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                color = if (hasNumber) PeldetiaTheme.colors.taupe
                else PeldetiaTheme.colors.colorStatusFailed,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

        // Decorative only; the row's merged description already covers this element.
        Icon(
            imageVector = PeldetiaLineIcons.chevron,
            contentDescription = null,
            tint = PeldetiaTheme.colors.taupe,
            modifier = Modifier.size(18.dp),
        )

        // The button and the menu share this Box so the DropdownMenu anchors to the overflow
        // button rather than to the whole row.
        Box {
            // This inner clickable takes the tap itself, so pressing the overflow button opens the
            // menu instead of triggering the row's onEdit.
            Box(
                modifier = Modifier
                    .size(PeldetiaSpacing.minTouchTarget)
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = "Options for ${contact.name}" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = PeldetiaIcons.moreOptions,
                    contentDescription = null,
                    tint = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.size(20.dp),
                )
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                shape = RoundedCornerShape(16.dp),
                containerColor = PeldetiaTheme.colors.shell,
            ) {
                // Closes the menu before calling the callback, so it is not left expanded when the
                // edit screen opens.
                DropdownMenuItem(
                    text = { EditLabel() },
                    onClick = { menuOpen = false; onEdit() },
                )
                // Closes the menu first, then hands removal to the caller. Confirmation and the
                // actual removal happen in the screen's dialog, not here.
                DropdownMenuItem(
                    text = { RemoveLabel() },
                    onClick = { menuOpen = false; onRemove() },
                )
            }
        }
    }
}

/**
 * The Family & Friends page body: the room hero with a back button, the ring summary, the list of
 * people with their edit and remove actions, an add button while there is room, and the tab bar.
 */
@Composable
private fun BoxScope.FamilyFriendsContent(
    onTabSelected: (PeldetiaTab) -> Unit,
    onSos: () -> Unit,
    onBack: () -> Unit,
    people: List<EmergencyContact>,
    atLimit: Boolean,
    onAddSomeone: () -> Unit,
    contacts: MutableState<List<EmergencyContact>?>,
    onEditContact: (index: Int) -> Unit,
    removeIndex: MutableState<Int?>,
) {
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        Column(Modifier.weight(1f).verticalScroll(scroll)) {
            CircleTitle(
                "Family & Friends",
                "The people Peldetia texts when an emergency starts.",
                onBack,
                eyebrow = "FAMILY & FRIENDS",
            )
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RefCard { FamilyFriendsSummary(people, onEditContact, atLimit, onAddSomeone) }
                RefSectionHeader(null, "People", if (atLimit) "List full" else "${people.size} of 5")
                RefCard { FamilyFriendsList(people, contacts.value, onEditContact, removeIndex) }
                // A full list has no add button; a seat frees up once someone is removed.
                if (!atLimit) {
                    PeldetiaWideButton(
                        text = if (people.isEmpty()) "Add someone" else "Add someone else",
                        onClick = onAddSomeone,
                        icon = PeldetiaLineIcons.plus,
                    )
                }
            }
        }
        PeldetiaTabBar(selected = PeldetiaTab.Circle, onSelect = onTabSelected, onSos = onSos)
    }
    PeldetiaStatusBarScrim(scroll)
}

/** The overflow menu's edit entry. */
@Composable
private fun EditLabel() = Text("Edit", color = PeldetiaTheme.colors.cocoaInk, style = PeldetiaTypography.body)

/** The overflow menu's remove entry, in the failed colour. */
@Composable
private fun RemoveLabel() = Text("Remove", color = PeldetiaTheme.colors.colorStatusFailed, style = PeldetiaTypography.body)
