/*
 * Draws the Safety Circle hub screen, plus small row, card and header pieces that other circle
 * pages can reuse. SafetyCircleHomeScreen counts the contacts that have a non-blank phone number
 * once and passes that count to CircleRingCard. CircleRingCard builds the ring seats and picks its
 * labels and button from the contact list. The sign-in state, whether contacts have loaded and
 * circleReady together decide whether the sign-in row appears. One scroll state is shared by the
 * scrolling column and the status bar scrim. familyAlertsFact and quickActionsCircleFact write
 * their text using the same phone-number rule.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaCircleBackButton
import com.peldetia.designsystem.components.PeldetiaPageHero
import com.peldetia.designsystem.components.PeldetiaPagePose
import com.peldetia.designsystem.components.PeldetiaRingSlot
import com.peldetia.designsystem.components.PeldetiaSoftCard
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.PeldetiaLightCard
import com.peldetia.designsystem.components.PeldetiaPeopleRing
import com.peldetia.designsystem.components.PeldetiaStatusPill
import com.peldetia.designsystem.components.PeldetiaTile
import com.peldetia.designsystem.components.PeldetiaTileRow
import com.peldetia.designsystem.components.PeldetiaWideButton
import com.peldetia.designsystem.components.peldetiaScript

/**
 * The Safety Circle hub: hero, the ring of trusted people, shortcut tiles, the plan tile, the
 * sign-in row and the tab bar.
 */
@Composable
public fun SafetyCircleHomeScreen(
    signedIn: Boolean,
    contacts: List<EmergencyContact>,
    contactsLoaded: Boolean,
    onSignIn: () -> Unit,
    onAddContact: () -> Unit,
    onEditContact: (Int) -> Unit,
    onOpenQuickActions: () -> Unit,
    onOpenPeldetiaPlus: () -> Unit,
    onOpenFamilyAlerts: () -> Unit = {},
    plan: CirclePlan = CirclePlan.Checking,
    // Combined with signedIn and contactsLoaded to decide which sign-in row is shown.
    circleReady: Boolean = false,
    onFinishSignIn: () -> Unit = {},
    onBack: () -> Unit = {},
    onSos: () -> Unit = {},
    onTabSelected: (PeldetiaTab) -> Unit = {},
    modifier: Modifier = Modifier,
    onOpenFamilyFriends: () -> Unit = onAddContact,
    onOpenSafetyFeatures: () -> Unit = onOpenQuickActions,
    onOpenFamilyPlan: () -> Unit = {},
) {
    // A contact counts as textable only when its phone number is neither null nor blank. This
    // matches the rule in familyAlertsFact and quickActionsCircleFact, so the ring card's pill
    // agrees with those texts. For example, three contacts with one blank number give 2.
    val textable = contacts.count { !it.phoneNumber.isNullOrBlank() }

    // The outer Box draws its children in order, so the status bar scrim added last sits on top of
    // the scrolling content.
    Box(modifier = modifier.fillMaxSize().background(PeldetiaTheme.colors.cream)) {
        // The same scroll state drives the content column and is passed to PeldetiaStatusBarScrim, so
        // both follow one scroll position.
        val scroll = rememberScrollState()
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
            // weight(1f) gives the scrolling column all the height the tab bar leaves free. The
            // tab bar therefore stays pinned at the bottom instead of scrolling away with the
            // content.
            Column(modifier = Modifier.weight(1f).verticalScroll(scroll)) {
                // This Box stacks the back button over the hero. The button is declared second, so
                // it draws on top. statusBarsPadding keeps it below the system status bar.
                Box {
                    CircleRoomHero(
                        eyebrow = "YOUR SAFETY CIRCLE",
                        title = "Here when\nyou need help.",
                        subtitle = "Real support. Safer days.\nYou're not alone.",
                        height = 236.dp,
                        titleSize = 26.sp,
                    )
                    PeldetiaCircleBackButton(
                        onBack = onBack,
                        modifier = Modifier.statusBarsPadding().padding(start = 12.dp, top = 4.dp),
                    )
                }

                // The horizontal 16dp padding and the 12dp spacing apply to the ring card, the
                // tile row and the sign-in row alike.
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircleRingCard(
                        contacts = contacts,
                        textable = textable,
                        onAddContact = onAddContact,
                        onEditContact = onEditContact,
                        onOpenFamilyFriends = onOpenFamilyFriends,
                    )

                    // Both tiles take weight(1f) inside the row, so they share its width equally.
                    PeldetiaTileRow(
                        modifier = Modifier.padding(top = 4.dp),
                        first = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.bolt,
                                title = "Quick actions",
                                detail = "Call 911, share where you are, find help.",
                                onClick = onOpenQuickActions,
                                modifier = Modifier.weight(1f),
                            )
                        },
                        second = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.shield,
                                title = "Safety features",
                                detail = "SOS detection, check-ins, family plan.",
                                onClick = onOpenSafetyFeatures,
                                modifier = Modifier.weight(1f),
                            )
                        },
                    )

                    // The plan: the family plan once Peldetia+ is on, else the tile that opens Peldetia+.
                    PeldetiaTileRow(
                        first = {
                            if (plan == CirclePlan.Active) FamilyPlanTileContent(onOpenFamilyPlan)
                            else PeldetiaTile(PeldetiaLineIcons.heart, "Peldetia+", "Check-ins and invites for your circle.", onOpenPeldetiaPlus, Modifier.weight(1f))
                        },
                    )

                    // The sign-in row shows while signed out, or once everything is ready.
                    val ready = circleReady && contactsLoaded && signedIn
                    // When the user is signed out, the row shows with ready false. When they are
                    // signed in and circleReady and contactsLoaded are all true, it shows with
                    // ready true. When they are signed in but contacts are still loading or the
                    // circle isn't ready, the row is left out entirely.
                    if (ready || !signedIn) {
                        PeldetiaTileRow(
                            first = {
                                with(SafetyCircleTileRowContent(ready, onFinishSignIn, onSignIn)) { Content() }
                            },
                            second = if (ready && !signedIn) {
                                { SignInTile(onClick = onSignIn, modifier = Modifier.weight(1f)) }
                            } else {
                                null
                            },
                        )
                    }
                }

                // The sign-off is inside the scrolling column, so it appears only after the user
                // scrolls past the tiles.
                HubSignOff(modifier = Modifier.padding(top = 22.dp, bottom = 18.dp))
            }

            // The tab bar always marks Circle as selected. Taps and SOS presses go straight to the
            // caller's callbacks.
            PeldetiaTabBar(
                selected = PeldetiaTab.Circle,
                onSelect = onTabSelected,
                onSos = onSos,
            )
        }
        PeldetiaStatusBarScrim(scroll)
    }
}

// Tile asking the user to sign in for the account-only circle features.
@Composable
internal fun SignInTile(onClick: () -> Unit, modifier: Modifier) {
    // The click goes to whatever callback the caller passes, here onSignIn.
    PeldetiaTile(
        icon = PeldetiaLineIcons.person,
        title = "Sign in for your circle",
        detail = "Check-ins and invites need an account. Texting Family & Friends doesn't.",
        onClick = onClick,
        modifier = modifier,
    )
}

/**
 * The hero ring, as PeldetiaPeopleRing: Peldetia in the first seat, then up to five contacts, with
 * empty seats that add a contact.
 *
 * The status pill counts the contacts with a phone number, i.e. who Peldetia will text.
 */
@Composable
private fun CircleRingCard(
    contacts: List<EmergencyContact>,
    textable: Int,
    onAddContact: () -> Unit,
    onEditContact: (Int) -> Unit,
    onOpenFamilyFriends: () -> Unit,
) {
    // Only the first five contacts get seats. capped turns true at five or more contacts and
    // switches the main button from adding to browsing.
    val visible = contacts.take(MAX_FAMILY_CONTACTS)
    val capped = contacts.size >= MAX_FAMILY_CONTACTS
    PeldetiaLightCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ring always has six seats: Peldetia first, then one per visible contact, then empty
            // seats up to five. For example, two contacts give Peldetia, 2 people and 3 empty seats
            // that each call onAddContact.
            val seats = buildList {
                add(PeldetiaRingSlot.Peldetia)
                // The index i is the contact's position in contacts, because take keeps order. The
                // remembered lambda, keyed on onEditContact and i, gives each seat the same click
                // handler across recompositions.
                visible.forEachIndexed { i, c ->
                    add(PeldetiaRingSlot.Person(c.name, remember(onEditContact, i) { { onEditContact(i) } }))
                }
                repeat(MAX_FAMILY_CONTACTS - visible.size) { add(PeldetiaRingSlot.Empty(onAddContact)) }
            }
            PeldetiaPeopleRing(slots = seats)
            // The count uses the full contact list, not the visible slice. With three contacts it
            // reads "3 of 5 people added". An empty list shows the invitation line instead.
            Text(
                text = if (contacts.isEmpty()) "Up to 5 people you trust" else "${contacts.size} of 5 people added",
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.label.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp),
            )
            // The pill appears only when at least one contact has a phone number. Three contacts
            // with two numbers give "Ready · 2 to text".
            if (textable > 0) {
                PeldetiaStatusPill(
                    text = "Ready \u00b7 $textable to text",
                    color = PeldetiaTheme.colors.colorStatusConfirmed,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Text(
                text = if (textable > 0) "When an emergency starts, Peldetia texts them where you are, and again when you're safe." else "No one to text yet. Peldetia texts them where you are in an emergency.",
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 19.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // At five or more contacts the button reads "See everyone", opens Family & Friends and
            // has no icon. Otherwise it adds a contact, with a plus icon and a label chosen by
            // whether the list is empty.
            PeldetiaWideButton(
                text = if (capped) "See everyone" else if (contacts.isEmpty()) "Add someone" else "Add someone else",
                onClick = if (capped) onOpenFamilyFriends else onAddContact,
                icon = if (capped) null else PeldetiaLineIcons.plus,
                modifier = Modifier.padding(top = 16.dp),
            )
            // The extra link shows only between one and four contacts. With none there is no one
            // to see, and when capped the main button already offers the same action.
            if (contacts.isNotEmpty() && !capped) {
                // clip comes before clickable so the press ripple stays inside the pill shape. The
                // padding after clickable makes the touch area larger than the text.
                Text(
                    text = "See everyone",
                    color = PeldetiaTheme.colors.berry,
                    style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(PeldetiaShapes.pill)
                        .clickable(role = Role.Button, onClick = onOpenFamilyFriends)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * The Circle hub's sign-off, rose script with a thin rule under it. Hidden from accessibility
 * services.
 */
@Composable
private fun HubSignOff(modifier: Modifier = Modifier) {
    // clearAndSetSemantics with an empty block removes the text and the rule from the
    // accessibility tree, so screen readers skip the whole sign-off.
    Column(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics { },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // graphicsLayer rotation tilts only the drawing by -4 degrees. Layout still measures the
        // unrotated text, so nearby spacing stays the same.
        Text(
            text = "Safe today.\nBrighter tomorrow.",
            modifier = Modifier.graphicsLayer { rotationZ = -4f },
            color = PeldetiaTheme.colors.rose,
            textAlign = TextAlign.Center,
            style = peldetiaScript.copy(fontSize = 21.sp, fontWeight = FontWeight.Normal, lineHeight = 26.sp),
        )
        // The rule gets the same -4 degree tilt as the text above it, so the two stay parallel. It
        // is an 84 by 1.5dp pill in rose at 70% opacity.
        Box(
            Modifier
                .padding(top = 6.dp)
                .graphicsLayer { rotationZ = -4f }
                .size(width = 84.dp, height = 1.5.dp)
                .clip(PeldetiaShapes.pill)
                .background(PeldetiaTheme.colors.rose.copy(alpha = 0.7f)),
        )
    }
}

/**
 * Title and body for the Family Alerts fact, based on how many contacts have a phone number.
 */
public fun familyAlertsFact(contacts: List<EmergencyContact>): Pair<String, String> {
    // An empty list and a list where every number is null or blank both give 0, which selects the
    // "No one to text yet" pair.
    val reachable = contacts.count { !it.phoneNumber.isNullOrBlank() }
    // The plural is chosen by count: 1 gives "the 1 person" and 3 gives "the 3 people". The first
    // string of the pair is the title and the second is the body.
    return if (reachable == 0) {
        "No one to text yet" to
            "When an emergency starts, Peldetia texts the people in Family & Friends with where you " +
            "are. Add someone below so there is someone to tell."
    } else {
        "Ready" to
            "When an emergency starts, Peldetia texts " +
            (if (reachable == 1) "the 1 person" else "the $reachable people") +
            " in Family & Friends from your phone with where you are, and again when you're safe. " +
            "The Emergency screen shows whether each text was sent."
    }
}

/**
 * The Quick Actions line about the circle. A null list means contacts are still loading.
 */
public fun quickActionsCircleFact(contacts: List<EmergencyContact>?): String = when {
    // null is checked first, so a list that is still loading never reaches the counting branches
    // below.
    contacts == null ->
        "Checking who is in Family & Friends\u2026"
    // An empty list also matches this branch, because none is true when there are no elements.
    contacts.none { !it.phoneNumber.isNullOrBlank() } ->
        "No one to text yet. Add people in Family & Friends on the Circle tab, and Peldetia texts " +
            "them where you are the moment an emergency starts."
    else -> {
        // This branch runs only when at least one number is non-blank, so count is always 1 or
        // more here. With 2 reachable contacts it reads "Peldetia texts the 2 people…".
        val count = contacts.count { !it.phoneNumber.isNullOrBlank() }
        "Peldetia texts " + (if (count == 1) "the 1 person" else "the $count people") +
            " in Family & Friends where you are the moment an emergency starts. There is nothing " +
            "to send by hand."
    }
}

/**
 * A blush circle with a berry icon scaled to 46% of the badge size; the default 40dp gives an icon
 * of about 18.4dp. The icon has a null content description, so it is treated as decorative.
 */
@Composable
private fun IconBadge(vector: ImageVector, size: Dp = 40.dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(PeldetiaTheme.colors.blush),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, null, Modifier.size(size * 0.46f), tint = PeldetiaTheme.colors.berry)
    }
}

/**
 * Wraps the content in PeldetiaSoftCard so circle pages share one card style.
 */
@Composable
public fun CircleCard(content: @Composable () -> Unit) {
    PeldetiaSoftCard { content() }
}

/**
 * A 1dp rule in shellEdge, inset 16dp from the start. The inset lines it up with the 16dp
 * horizontal padding of CircleFact and CircleAction rows.
 */
@Composable
public fun CircleDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp)
                .height(1.dp)
                .background(PeldetiaTheme.colors.shellEdge),
    )
}

/**
 * A read-only label and value row. The optional icon badge is 38dp with a 19dp icon and is not
 * clickable.
 */
@Composable
public fun CircleFact(label: String, value: String, vector: ImageVector? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (vector != null) {
            Box(
                modifier =
                    Modifier
                        .padding(end = 14.dp)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.blush),
                contentAlignment = Alignment.Center,
            ) {
                Icon(vector, null, Modifier.size(19.dp), tint = PeldetiaTheme.colors.berry)
            }
        }
        // weight(1f) gives the text column all the width the icon leaves, so long values wrap
        // instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = PeldetiaTheme.colors.cocoaInk, style = PeldetiaTypography.settingsRow)
            Text(
                value,
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * Forwards to PeldetiaPageHero, passing subtitle as sub. pose defaults to Resting.
 */
@Composable
public fun CirclePageHeader(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onBack: () -> Unit,
    pose: PeldetiaPagePose = PeldetiaPagePose.Resting,
) {
    PeldetiaPageHero(title = title, icon = icon, onBack = onBack, subtitle = subtitle, pose = pose)
}

@Composable
public fun CircleAction(
    label: String,
    detail: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
) {
    // clickable comes before padding, so the whole row, padding included, responds to touch, and
    // its height is at least 56dp. The semantics block gives screen readers one description made
    // of the label and detail joined by a period.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = "$label. $detail" }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the 14dp spacer is left out too, so the text starts right at the row's
        // padding.
        if (icon != null) {
            IconBadge(icon)
            Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = PeldetiaTheme.colors.cocoaInk, style = PeldetiaTypography.settingsRow)
            Text(
                detail,
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // A decorative trailing chevron with no content description; the row's own semantics
        // already describe the action.
        Icon(PeldetiaIcons.chevronForward, null, Modifier.size(14.dp), tint = PeldetiaTheme.colors.taupe)
    }
}
