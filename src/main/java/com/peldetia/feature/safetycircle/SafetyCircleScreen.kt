/*
 * The page of one Safety Circle, for its owner or for someone who joined it. Every piece of the
 * page's state is a Compose state holder created here and handed to the card pieces, which write
 * back into them; refresh reloads all of them from the repository after each change. The owner
 * sees the member card with its invite button, a member sees the owner's card with accept and
 * leave; both get the check-in card and the reminder and safe-message rows.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.data.entity.FamilyMemberEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaRoomDialog
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.peldetiaSharedBounds
import com.peldetia.designsystem.components.peldetiaTileShape

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The reminder intervals offered, in hours; 0 turns the reminder off. */
internal val REMINDER_CHOICES = listOf(0, 4, 8, 12, 24)

/** How a reminder interval reads, e.g. 0 gives "Off", 8 "Every 8 hours", 24 "Once a day". */
internal fun reminderLabel(hours: Int): String = when {
    // Any value at or below zero reads "Off", so a negative interval is shown the same as a
    // disabled reminder.
    hours <= 0 -> "Off"
    hours == 1 -> "Every hour"
    // Values from 2 to 23 fall here; for example, 12 reads "Every 12 hours".
    hours < 24 -> "Every $hours hours"
    // Exactly 24 is matched before the else, so only larger values reach the whole-day count,
    // where integer division turns 48 into "Every 2 days".
    hours == 24 -> "Once a day"
    else -> "Every ${hours / 24} days"
}

/**
 * One circle page. [onSos] is the tab bar's SOS, [onOpenPeldetiaPlus] opens Peldetia+, and the tab
 * bar is drawn only when [onTab] is given.
 */
@Composable
fun SafetyCircleScreen(
    circleId: String,
    userId: String,
    repository: SafetyCircleRepository,
    onBack: () -> Unit,
    onSos: () -> Unit,
    modifier: Modifier = Modifier,
    morphFrom: String? = null,
    checkInReminderHours: Int = 0,
    onCheckInReminderChange: (Int) -> Unit = {},
    safeMessage: String? = null,
    onSafeMessageChange: (String?) -> Unit = {},
    onTab: ((PeldetiaTab) -> Unit)? = null,
    onOpenPeldetiaPlus: () -> Unit = {},
    userName: String = "",
) {
    // The context is only handed on to the invite card, which needs it to open the share sheet.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays empty until a load has read the circle's owner; refresh leaves it empty when the
    // circle can't be found.
    val ownerId = remember { mutableStateOf("") }
    // False until the first load finishes, which is why the title also checks isLoading so the
    // page doesn't briefly read as a joined circle.
    val isOwner = remember { mutableStateOf(false) }
    val hasPlus = remember { mutableStateOf(false) }
    // Check-in times are nullable so "never checked in" can be told apart from any real time;
    // ownerCheckIn below follows the same rule.
    val myCheckIn = remember { mutableStateOf<Long?>(null) }
    val members = remember { mutableStateOf(emptyList<FamilyMemberEntity>()) }
    // Filled in one piece from getMemberCheckIns, so it always replaces the whole map rather than
    // merging into the old one.
    val memberCheckIns = remember { mutableStateOf(emptyMap<String, Long?>()) }
    // Null for the owner, because refresh never looks up a membership row when the viewer owns the
    // circle.
    val ownMembership = remember { mutableStateOf<FamilyMemberEntity?>(null) }
    val ownerCheckIn = remember { mutableStateOf<Long?>(null) }
    // A clock snapshot taken on first composition and again by refresh, so check-in ages are
    // measured against the last load rather than a ticking clock.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Starts true, so the first frame shows the loading line instead of an empty member card.
    val isLoading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    // This is one of the LaunchedEffect keys below, so any change to it reruns the load;
    // LoadErrorContent receives it so it can start a retry.
    val loadAttempt = remember { mutableIntStateOf(0) }
    val checkingIn = remember { mutableStateOf(false) }
    val checkInError = remember { mutableStateOf<String?>(null) }
    // Holds the member waiting for removal to be confirmed; while it is non-null, the confirmation
    // dialog further down is shown.
    val removing = remember { mutableStateOf<FamilyMemberEntity?>(null) }
    val inviting = remember { mutableStateOf(false) }
    val inviteStatus = remember { mutableStateOf<String?>(null) }
    val choosingReminder = remember { mutableStateOf(false) }
    val editingMessage = remember { mutableStateOf(false) }
    // True from the tap on "Leave this circle" until the leave call returns, which disables the
    // button while the call runs.
    val leaving = remember { mutableStateOf(false) }

    // Loads again for a new circle, user or retry.
    LaunchedEffect(circleId, userId, loadAttempt.intValue) {
        // Set again on every run, so a retry after a failure shows the loading line instead of the
        // old error card.
        isLoading.value = true
        // loadSafetyCircle reports success as a Boolean, and the negation turns that into the
        // failure flag; it writes the same holders that refresh fills.
        loadFailed.value = !loadSafetyCircle(
            repository, circleId, userId, ownerId, isOwner, hasPlus, myCheckIn, members,
            memberCheckIns, ownMembership, ownerCheckIn, now, isLoading,
        )
        // Cleared even when the load failed, because the when below checks isLoading first and the
        // error card could never appear otherwise.
        isLoading.value = false
    }

    // A member can check in once their membership is active; the owner always can.
    val canCheckIn = isOwner.value || ownMembership.value?.status == "ACTIVE"
    // The same scroll state drives the scrolling column and the status bar scrim at the end of
    // this block.
    val scroll = rememberScrollState()
    // The shared-bounds modifier is added only when morphFrom names a source, so entering without
    // a transition key gives a plain full-screen page.
    CirclePageBackdrop(
        modifier
            .fillMaxSize()
            .then(if (morphFrom != null) Modifier.peldetiaSharedBounds(morphFrom, peldetiaTileShape) else Modifier),
    ) {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            // The weight gives the scrolling content all the height the tab bar doesn't use, which
            // keeps the tab bar pinned below it.
            Column(Modifier.weight(1f).verticalScroll(scroll)) {
                CircleTitle(
                    if (isOwner.value || isLoading.value) "Your Safety Circle" else "A circle you're in",
                    "The people who can see that you're OK.",
                    onBack,
                )
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The order matters: loading is checked before failure, and only a finished,
                    // successful load reaches the cards.
                    when {
                        isLoading.value -> Text(
                            "Loading your circle…",
                            modifier = Modifier.padding(6.dp),
                            color = PeldetiaTheme.colors.taupe,
                            style = PeldetiaTypography.chatStatus,
                        )
                        loadFailed.value -> RefCard { LoadErrorContent(loadAttempt) }
                        else -> {
                            // Owners see a count taken from the loaded member list, so two members
                            // read "2 of 5"; members who joined get the plain "Circle" header with
                            // no count.
                            RefSectionHeader(null, if (isOwner.value) "Members" else "Circle", if (isOwner.value) "${members.value.size} of 5" else null)
                            RefCard {
                                // The same card slot shows the member list and invite button to
                                // the owner, and the owner's row with accept and leave to everyone
                                // else.
                                if (isOwner.value) {
                                    SafetyCircleScreenInviteCardContent(
                                        scope, repository, circleId, userId, userName, context, onOpenPeldetiaPlus,
                                        members, hasPlus, memberCheckIns, now, removing, inviting, inviteStatus,
                                    )
                                } else {
                                    JoinedCircleCardContent(
                                        scope, repository, circleId, userId, ownerId, isOwner, hasPlus, myCheckIn,
                                        members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading, leaving, onBack,
                                    )
                                }
                            }
                            // invite clears this note when it starts and fills it in only on
                            // failure, so a message here means the last invite attempt went wrong.
                            inviteStatus.value?.let {
                                Text(
                                    it,
                                    modifier = Modifier.padding(horizontal = 6.dp),
                                    color = PeldetiaTheme.colors.taupe,
                                    style = PeldetiaTypography.chatStatus,
                                )
                            }
                            RefCard {
                                // The check-in card gets every holder that refresh writes, along
                                // with canCheckIn, so it can reload the whole page after a
                                // check-in.
                                CheckInCardContent(
                                    canCheckIn, scope, repository, circleId, userId, onOpenPeldetiaPlus, hasPlus, isOwner,
                                    myCheckIn, now, checkingIn, checkInError, ownerId, members, memberCheckIns,
                                    ownMembership, ownerCheckIn, isLoading,
                                )
                            }
                            RefCard {
                                CheckInReminderRows(checkInReminderHours, safeMessage, choosingReminder, editingMessage)
                                // The Peldetia+ upsell is shown only to an owner whose circle
                                // doesn't have the plan yet.
                                if (!hasPlus.value && isOwner.value) {
                                    RefDivider()
                                    PeldetiaPlusRow(onOpenPeldetiaPlus)
                                }
                            }
                        }
                    }
                }
            }
            // Callers that pass no onTab get the page with no bottom tab bar, and onSos is then
            // never wired to anything.
            if (onTab != null) {
                PeldetiaTabBar(selected = PeldetiaTab.Circle, onSelect = onTab, onSos = onSos)
            }
        }
        // The scrim reads the shared scroll state, so it can react to how far the page has
        // scrolled.
        PeldetiaStatusBarScrim(scroll)
    }

    // Removing someone is confirmed first; the removal then reloads the page.
    removing.value?.let { member ->
        val who = member.displayName?.takeIf { it.isNotBlank() } ?: "this person"
        // The member's display name is used when it isn't blank; otherwise the dialog says "this
        // person".
        PeldetiaRoomDialog(
            label = "YOUR SAFETY CIRCLE",
            title = "Remove $who?",
            message = "$who won't see your check-ins any more.",
            primaryLabel = "Remove",
            onPrimary = {
                removing.value = null
                scope.launch {
                    // removing is cleared before this launches, so the dialog closes at once while
                    // the removal and the reload that follows run in the background.
                    removeFromCircleAndRefresh(
                        repository, circleId, member, userId, ownerId, isOwner, hasPlus, myCheckIn,
                        members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading,
                    )
                }
            },
            onDismiss = { removing.value = null },
        ) { LeaveCircleMessage() }
    }

    // The chosen interval goes straight to onCheckInReminderChange, and the choices also get a
    // setter for choosingReminder so they can close the dialog.
    if (choosingReminder.value) {
        AlertDialog(
            onDismissRequest = { choosingReminder.value = false },
            title = { RemindCheckInLabel() },
            text = {
                SafetyCircleReminderChoices(checkInReminderHours, onCheckInReminderChange) { choosingReminder.value = it }
            },
            confirmButton = { TextButton(onClick = { choosingReminder.value = false }) { DoneButtonLabel() } },
            containerColor = PeldetiaTheme.colors.shell,
        )
    }

    if (editingMessage.value) {
        // Because it is remembered inside the if, the draft is created fresh and seeded from
        // safeMessage each time the dialog opens, and dismissing it throws the edit away without
        // calling onSafeMessageChange.
        val draft = remember { mutableStateOf(safeMessage.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingMessage.value = false },
            title = { Text("\"I'm safe\" message", style = PeldetiaTypography.settingsRow) },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = { Text("Peldetia's own words", color = PeldetiaTheme.colors.taupe) },
                )
            },
            confirmButton = {
                SafetyCircleSafeMessageButton(draft.value, onSafeMessageChange) { editingMessage.value = it }
            },
            containerColor = PeldetiaTheme.colors.shell,
        )
    }
}

/**
 * What someone who joined sees of the circle: the owner's last check-in (with Peldetia+), accepting
 * a pending invite, and leaving, which returns through [onLeft].
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.JoinedCircleCardContent(
    scope: CoroutineScope,
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    ownerId: MutableState<String>,
    isOwner: MutableState<Boolean>,
    hasPlus: MutableState<Boolean>,
    myCheckIn: MutableState<Long?>,
    members: MutableState<List<FamilyMemberEntity>>,
    memberCheckIns: MutableState<Map<String, Long?>>,
    ownMembership: MutableState<FamilyMemberEntity?>,
    ownerCheckIn: MutableState<Long?>,
    now: MutableLongState,
    isLoading: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
    onLeft: () -> Unit,
) {
    // The owner's last check-in is shown only when the circle has Peldetia+; otherwise the row
    // carries no meta line.
    RefRow(
        icon = PeldetiaIcons.circleSelected,
        title = "The person who runs this circle",
        meta = if (hasPlus.value) describeCheckIn(ownerCheckIn.value, now.longValue) else null,
        onClick = null,
    )
    // Cleared at the start of each tap, so a failure note from an earlier attempt disappears when
    // the user tries again.
    val acceptError = remember { mutableStateOf<String?>(null) }
    // A missing membership row also counts as not ACTIVE, so the accept button shows in that case
    // too.
    if (ownMembership.value?.status != "ACTIVE") {
        PillButton(
            label = "Accept the invite",
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            onClick = {
                acceptError.value = null
                scope.launch {
                    // Any exception from the accept or from the reload after it ends up in the
                    // same connection message.
                    runCatching {
                        acceptInviteAndRefresh(
                            repository, householdId, currentUserId, ownerId, isOwner, hasPlus, myCheckIn,
                            members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading,
                        )
                    }.onFailure { acceptError.value = "Couldn't accept the invite. Check your connection." }
                }
            },
        )
        acceptError.value?.let {
            Text(
                it,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }
    }
    // Disabled while leaving is true, so a second tap can't start a second leave request.
    PillButton(
        label = if (leaving.value) "Leaving…" else "Leave this circle",
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        enabled = !leaving.value,
        loading = leaving.value,
        secondary = true,
        onClick = {
            leaving.value = true
            scope.launch {
                // Only a removal that went through leaves the page.
                val left = runCatching {
                    // This call throws when it fails, which is what turns isSuccess false and
                    // keeps the user on the page.
                    leaveCircleAndRefresh(
                        repository, householdId, currentUserId, ownerId, isOwner, hasPlus, myCheckIn,
                        members, memberCheckIns, ownMembership, ownerCheckIn, now, isLoading,
                    )
                }.isSuccess
                // Reset before onLeft runs, so the button works again if the page stays, whether
                // or not the leave went through.
                leaving.value = false
                if (left) onLeft()
            }
        },
    )
}

/**
 * Reloads every piece of the page's state from the repository: the owner, the plan, the members
 * and their check-ins, the viewer's own membership and check-in, and the clock they are read
 * against. isLoading is cleared once all of it is in.
 */
@Suppress("LongParameterList")
internal suspend fun refresh(
    repository: SafetyCircleRepository,
    householdId: String,
    currentUserId: String,
    ownerId: MutableState<String>,
    isOwner: MutableState<Boolean>,
    hasPlus: MutableState<Boolean>,
    myCheckIn: MutableState<Long?>,
    members: MutableState<List<FamilyMemberEntity>>,
    memberCheckIns: MutableState<Map<String, Long?>>,
    ownMembership: MutableState<FamilyMemberEntity?>,
    ownerCheckIn: MutableState<Long?>,
    now: MutableLongState,
    isLoading: MutableState<Boolean>,
) {
    // A missing household gives an empty owner id, which leaves ownerCheckIn null below and, for
    // any non-empty user id, makes the viewer a non-owner.
    val owner = repository.getHousehold(householdId)?.ownerId.orEmpty()
    ownerId.value = owner
    // Ownership is decided only by comparing ids, so the owner and a member opening the same
    // circle id get different cards.
    isOwner.value = owner == currentUserId
    hasPlus.value = repository.hasPeldetiaPlus(householdId)
    members.value = repository.getMembers(householdId)
    memberCheckIns.value = repository.getMemberCheckIns(householdId)
    // The owner's own membership is never fetched, so ownMembership stays null for owners, while
    // canCheckIn lets them check in through isOwner.
    ownMembership.value = if (owner == currentUserId) null else repository.getMember(householdId, currentUserId)
    myCheckIn.value = repository.getCheckIn(householdId, currentUserId)
    // The owner's check-in is skipped when the owner id is empty, rather than asking the
    // repository for a blank user.
    ownerCheckIn.value = if (owner.isEmpty()) null else repository.getCheckIn(householdId, owner)
    // The clock is read after all the repository calls, so check-in ages are measured from when
    // the data arrived.
    now.longValue = System.currentTimeMillis()
    // If any repository call above throws, the exception goes to the caller, this line is never
    // reached, and holders written before the failure keep their new values.
    isLoading.value = false
}

/**
 * Makes an invite link for the circle and hands it to the share sheet. inviting marks the request
 * in flight; status carries a failure note for the page.
 */
internal fun invite(
    scope: CoroutineScope,
    inviting: MutableState<Boolean>,
    status: MutableState<String?>,
    repository: SafetyCircleRepository,
    householdId: String,
    userId: String,
    name: String,
    context: Context,
) {
    // Both are set before the coroutine starts, so the in-flight state and the cleared note show
    // on the very next frame.
    inviting.value = true
    status.value = null
    scope.launch {
        runCatching {
            // The repository returns a code, and inviteLinkFor turns it into the link that the
            // share sheet sends as text.
            val code = repository.createInviteLink(householdId, userId, name)
            SafetyCircleShare.shareInvite(context, SafetyCircleRepository.inviteLinkFor(code), name)
        }.onFailure { status.value = "Couldn't make an invite link. Check your connection." }
        // This sits outside runCatching, so inviting is reset after both success and failure.
        inviting.value = false
    }
}

/**
 * One member of the circle: avatar, name, an optional status line ([freshness]) and a remove
 * action.
 */
@Composable
internal fun MemberRow(
    member: FamilyMemberEntity,
    index: Int,
    freshness: String?,
    onRemove: () -> Unit,
) {
    // Blank or missing names read "Member", and the avatar below uses the same fallback.
    val name = member.displayName?.takeIf { it.isNotBlank() } ?: "Member"
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = 16.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint comes from the row's position, so a member's colour can change when someone
        // earlier in the list is removed.
        PersonAvatar(name = name, color = personTint(index), size = 44.dp)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                name,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            if (freshness != null) {
                Text(
                    freshness,
                    modifier = Modifier.padding(top = 2.dp),
                    color = PeldetiaTheme.colors.taupe,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                )
            }
        }
        // "Remove" is a clickable text with a button role, so accessibility services announce it
        // as a button.
        Text(
            "Remove",
            modifier = Modifier
                .clip(PeldetiaShapes.pill)
                .clickable(role = Role.Button, onClick = onRemove)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = PeldetiaTheme.colors.berry,
            style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * The circle pages' pill button: berry-filled, or outlined when [secondary]; a spinner replaces
 * nothing but sits before the label while [loading].
 */
@Composable
internal fun PillButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    val fill = if (secondary) Color.Transparent else PeldetiaTheme.colors.berry
    val ink = if (secondary) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.onBerry
    // A disabled primary button is dimmed to 55% alpha; a secondary fill is transparent anyway, so
    // only its outline and text show.
    Row(
        modifier
            .heightIn(min = 50.dp)
            .clip(PeldetiaShapes.pill)
            .background(if (enabled || secondary) fill else fill.copy(alpha = 0.55f))
            .then(if (secondary) Modifier.border(1.5.dp, PeldetiaTheme.colors.berry, PeldetiaShapes.pill) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits before the label, and the label gets an 8 dp start padding only then,
        // which keeps it centred when there is no spinner.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp).padding(end = 2.dp), color = ink, strokeWidth = 2.dp)
        }
        Text(
            label,
            modifier = Modifier.padding(start = if (loading) 8.dp else 0.dp),
            color = ink,
            style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
