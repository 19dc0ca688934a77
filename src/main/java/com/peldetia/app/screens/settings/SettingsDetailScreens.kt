/*
 * Renders the Privacy & Security and About pages of Settings from a small kit of shared pieces: a
 * scaffold with a hero header and scrolling body, soft cards, dividers, fact tiles, choice rows
 * and action rows. Each page passes its cards to the scaffold as a content lambda, so layout, back
 * navigation and the closing sign-off come from one place. Text that depends on configuration is
 * built by plain string functions from the same flags the screen receives, so those functions can
 * be called without Compose. Account deletion is the only stateful flow: a row opens a
 * confirmation dialog, and the dialog launches the suspend delete callback and reacts to its
 * outcome.
 */
package com.peldetia.app.screens.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.app.screens.legal.peldetiaCookiesPolicy
import com.peldetia.app.screens.legal.peldetiaPrivacyPolicy
import com.peldetia.app.screens.legal.peldetiaTermsOfService
import com.peldetia.designsystem.PeldetiaAnimatedVisibility
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaDialogLink
import com.peldetia.designsystem.components.PeldetiaIconDisc
import com.peldetia.designsystem.components.PeldetiaPagePose
import com.peldetia.designsystem.components.PeldetiaRoomDialog
import com.peldetia.designsystem.components.PeldetiaRoomHero
import com.peldetia.designsystem.components.PeldetiaSignOff
import com.peldetia.designsystem.components.PeldetiaSoftCard
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import kotlinx.coroutines.launch

/**
 * The shared scaffold for every Settings sub-page - the room hero with the
 * page title above a scroll column of content, closed by [signOff].
 */
@Composable
internal fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    pageIcon: ImageVector = PeldetiaIcons.SettingsGeneral,
    pagePose: PeldetiaPagePose = PeldetiaPagePose.Resting,
    subtitle: String? = null,
    signOff: String? = "A little support, a lot of heart.",
    content: @Composable () -> Unit,
) {
    // The theme colors are read once here and shared by the background and the hero text below.
    val colors = PeldetiaTheme.colors
    Box(
        modifier = modifier.fillMaxSize().background(colors.cream),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll state is created outside the Column so that one instance drives both the
        // column's scrolling and the status bar scrim drawn after it.
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Keeps the end of the scroll column clear of the navigation bar.
                .navigationBarsPadding()
                .verticalScroll(scroll),
        ) {
            // The hero is the first child of the scrolling column, so it scrolls away with the
            // content. onBack is handed to it so its back control closes the page.
            PeldetiaRoomHero(
                Modifier.padding(bottom = 8.dp),
                220.dp,
                true,
                onBack,
            ) {
                // A small, widely spaced kicker above the title, the same on every sub-page.
                Text(
                    "SETTINGS",
                    color = colors.taupe,
                    style = PeldetiaTypography.chatStatus.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.sp,
                    ),
                )
                // Marked as a heading so screen readers can jump straight to the page title.
                Text(
                    title,
                    modifier = Modifier.padding(top = 8.dp).semantics { heading() },
                    color = colors.cocoaInk,
                    style = PeldetiaTypography.settingsRow.copy(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 29.sp,
                    ),
                )
                // A null subtitle leaves no empty text and no extra 8 dp gap under the title.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        modifier = Modifier.padding(top = 8.dp),
                        color = colors.taupe,
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    )
                }
            }
            // Page content, the spacers and the sign-off share the 16 dp side inset. A null
            // sign-off leaves the line out.
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                content()
                Spacer(Modifier.height(26.dp))
                signOff?.let { PeldetiaSignOff(it) }
                Spacer(Modifier.height(24.dp))
            }
        }
        // It comes after the Column inside the Box, so it is drawn over the scrolled content at
        // the top of the screen. It receives the scroll state so it can respond to how far the
        // page has moved.
        PeldetiaStatusBarScrim(scroll)
    }
}

/**
 * A thin wrapper, so every settings card goes through one function.
 */
@Composable
internal fun SettingsCard(
    content: @Composable () -> Unit,
) {
    PeldetiaSoftCard { content() }
}

/**
 * The tinted disc a row's icon sits on, in front of the row's label.
 */
@Composable
internal fun SettingsRowIcon(icon: ImageVector) {
    // A 38 dp disc with 14 dp of end padding, so an icon takes 52 dp of width before the label
    // starts. SettingsFact relies on that width to line up its opened text with the label.
    PeldetiaIconDisc(
        icon,
        Modifier.padding(end = 14.dp),
        38.dp,
        19.dp,
    )
}

/**
 * Label + value tile. When expandable, tapping reveals the value underneath.
 */
@Composable
internal fun SettingsFact(
    label: String,
    value: String,
    helpIcon: ImageVector? = null,
    expandable: Boolean = false,
) {
    val colors = PeldetiaTheme.colors
    // Keyed by label, so the open state is restored after recreation. It starts closed again if
    // the tile is reused with a different label.
    val expanded = rememberSaveable(label) { mutableStateOf(false) }
    // The chevron turns from pointing forward at 0 degrees to pointing down at 90 degrees when the
    // tile opens. The turn is animated rather than jumping.
    val chevronTurn = animateFloatAsState(
        targetValue = if (expanded.value) 90f else 0f,
        label = "factChevron",
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (expandable) {
                    // The click label ("Hide" vs "Read") names the action
                    // instead of repeating the label.
                    Modifier
                        .clickable(
                            onClickLabel = if (expanded.value) "Hide" else "Read",
                            role = Role.Button,
                        ) { expanded.value = !expanded.value }
                        .semantics {
                            // Announces whether the detail is open.
                            stateDescription = if (expanded.value) "Open" else "Closed"
                        }
                } else {
                    // A plain tile adds no click target, so the padding below applies the same way
                    // whether or not the tile is expandable.
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (helpIcon != null) {
                SettingsRowIcon(helpIcon)
            }
            // The weight gives the text column all the width left after the icon and chevron, so
            // long labels wrap instead of pushing the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    label,
                    color = colors.cocoaInk,
                    style = PeldetiaTypography.settingsRow,
                )
                // A plain tile shows its value right under the label. An expandable tile keeps the
                // value hidden until it is opened.
                if (!expandable) {
                    Text(
                        value,
                        modifier = Modifier.padding(top = 2.dp),
                        color = colors.taupe,
                        style = PeldetiaTypography.chatStatus,
                    )
                }
            }
            if (expandable) {
                // Decorative only: the click label and state description already speak for the
                // tile, so its content description is null.
                Icon(
                    imageVector = PeldetiaIcons.ChevronForward,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(14.dp)
                        .graphicsLayer { rotationZ = chevronTurn.value },
                    tint = colors.taupe,
                )
            }
        }
        // The 52 dp start padding used when an icon is shown equals the 38 dp disc plus its 14 dp
        // end padding. That way the opened text begins under the label rather than under the icon.
        if (expandable) {
            PeldetiaAnimatedVisibility(visible = expanded.value) {
                Text(
                    value,
                    modifier = Modifier.padding(top = 8.dp, start = if (helpIcon != null) 52.dp else 0.dp, end = 4.dp),
                    color = colors.taupe,
                    style = PeldetiaTypography.chatStatus,
                )
            }
        }
    }
}

@Composable
internal fun SettingsDivider() {
    // A 1 dp line inset 16 dp on each side, matching the rows' horizontal padding so it stops
    // short of the card edges.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(PeldetiaTheme.colors.shellEdge),
    )
}

/**
 * A radio-style row where the caller owns the selection and passes selected back in. Tapping only
 * calls onClick and never changes the indicator by itself.
 */
@Composable
internal fun SettingsChoice(
    label: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = PeldetiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // minHeight, not height, so the detail text can wrap.
            .heightIn(min = 56.dp)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                // Reporting selected, together with the combined label and detail, lets a screen
                // reader announce the row as one option and say whether it is chosen.
                this.selected = selected
                contentDescription = "$label. $detail"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the remaining width so the indicator stays pinned at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = colors.cocoaInk,
                style = PeldetiaTypography.settingsRow,
            )
            Text(
                detail,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }
        // A 26 dp circle with a 1.5 dp ring. When selected it is filled with berry and shows a
        // check. Otherwise it is transparent with a blushDeep ring.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(if (selected) colors.berry else Color.Transparent)
                .border(1.5.dp, if (selected) colors.berry else colors.blushDeep, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Icon(
                    imageVector = PeldetiaIcons.Confirmed,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.onBerry,
                )
            }
        }
    }
}

/**
 * Each flag switches sentences on or off in the three privacy facts, so the page describes only
 * the data paths in use. The sign-out block appears only when an email is given.
 */
@Composable
fun PrivacySettingsScreen(
    signedInEmail: String?,
    smartRepliesConfigured: Boolean,
    accountsOnline: Boolean,
    nearbyLookupConfigured: Boolean,
    onSignOut: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDeleteAccount: (suspend () -> DeleteAccountOutcome)? = null,
) {
    SettingsScaffold(
        modifier = modifier,
        title = "Privacy & Security",
        onBack = onBack,
        pageIcon = PeldetiaIcons.SettingsPrivacy,
        pagePose = PeldetiaPagePose.Winking,
        subtitle = "What stays on your phone, and what leaves it.",
    ) {
        // The three facts are not expandable, so their full text is always shown under each label.
        SettingsCard {
            SettingsFact(
                "Kept on this phone",
                privacyKeptOnPhone(accountsOnline),
            )
            SettingsDivider()
            SettingsFact(
                "What leaves it",
                privacyWhatLeavesThePhone(smartRepliesConfigured, accountsOnline, nearbyLookupConfigured),
            )
            SettingsDivider()
            SettingsFact(
                "Who else is involved",
                privacyWhoElseIsInvolved(smartRepliesConfigured, accountsOnline, nearbyLookupConfigured),
            )
        }

        // The same 18 dp gap separates cards on this page and on the About page.
        Spacer(Modifier.height(18.dp))
        SettingsCard {
            val colors = PeldetiaTheme.colors
            // Opening system settings is left entirely to the caller through onOpenSystemSettings.
            SettingsActionRow(
                label = "Manage this in Android settings",
                detail = "Location and other permissions live where Android keeps them. Knowing and allowing are not the same command on this platform, so details are shown in app without pretending they are a single app switch.",
                onClick = onOpenSystemSettings,
                helpIcon = PeldetiaIcons.Privacy,
            )
            if (signedInEmail != null) {
                SettingsDivider()
                // mergeDescendants folds the three texts into one node. Its content description
                // replaces them with a single sentence that names the email and the sign-out
                // action.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .semantics(mergeDescendants = true) {
                            contentDescription = "Signed in as $signedInEmail. Tap to sign out."
                        }
                        .clickable(role = Role.Button, onClick = onSignOut)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text(
                        "Signed in as",
                        color = colors.taupe,
                        style = PeldetiaTypography.chatStatus,
                    )
                    Text(
                        signedInEmail,
                        modifier = Modifier.padding(top = 4.dp),
                        color = colors.cocoaInk,
                        style = PeldetiaTypography.settingsRow,
                    )
                    Text(
                        "Your account is kept in the app's database and in Peldetia's Firebase project. Sign-out stops the phone from holding it. The data stays.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = colors.taupe,
                        style = PeldetiaTypography.chatStatus,
                    )
                }

                // Deletion is offered only to a signed-in user, and only when the caller supplies
                // a delete callback. With a null callback the card ends after the sign-out block.
                if (onDeleteAccount != null) {
                    SettingsDivider()
                    DeleteAccountRow(onDeleteAccount = onDeleteAccount)
                }
            }
        }
    }
}

/**
 * The account-deletion row. The dialog is the confirmation - nothing here
 * fires on a single tap.
 */
@Composable
private fun DeleteAccountRow(onDeleteAccount: suspend () -> DeleteAccountOutcome) {
    // showConfirm survives recreation through rememberSaveable. deleting and errorNote use plain
    // remember, so they reset if the row is recreated.
    val showConfirm = rememberSaveable { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Replaces the row's detail line after a failed delete.
    val errorNote = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this row's place in composition. This lets the delete call run outside
    // the click handler and suspend while the dialog shows its loading state.
    val scope = rememberCoroutineScope()
    // Tapping only opens the dialog. After a failure, the error note replaces the usual detail
    // line.
    SettingsActionRow(
        label = "Delete my account",
        detail = errorNote.value
            ?: "Removes your account and everything Peldetia keeps about you on its servers.",
        helpIcon = PeldetiaIcons.DeleteData,
        onClick = { showConfirm.value = true },
    )
    if (showConfirm.value) {
        // The deleting flag makes further taps do nothing while a delete is running, so the
        // callback is never launched twice at once from this dialog.
        val confirm = {
            if (!deleting.value) {
                deleting.value = true
                scope.launch {
                    // Success simply closes the dialog while the phone is cleared.
                    when (onDeleteAccount()) {
                        DeleteAccountOutcome.Deleted -> showConfirm.value = false
                        // Otherwise the dialog still closes, and the row's detail switches to the
                        // error note so the user sees why nothing changed.
                        DeleteAccountOutcome.Failed -> {
                            errorNote.value =
                                "We could not remove your account just now. Your phone still holds it. Check the connection and try again."
                            showConfirm.value = false
                        }
                        DeleteAccountOutcome.SignInAgain -> {
                            errorNote.value = "Sign in again, then delete your account. Your phone still holds it."
                            showConfirm.value = false
                        }
                        DeleteAccountOutcome.EmergencyActive -> {
                            errorNote.value = "An emergency is underway, so nothing was deleted. Try again once it has ended."
                            showConfirm.value = false
                        }
                    }
                    // Cleared after every outcome, so a reopened dialog shows its normal link
                    // label and accepts a new tap.
                    deleting.value = false
                }
            }
        }
        // While deleting, the link reads "Deleting…". Both dismiss paths only close the dialog;
        // they do not cancel the launched call.
        PeldetiaRoomDialog(
            label = "Delete account",
            title = "Delete your account?",
            message = "This removes your account, your Safety Circle, your emergency history and every station link from Peldetia's servers, then clears this phone and closes Peldetia. Texts already sent can't be unsent. This can't be undone.",
            primaryLabel = "Keep my account",
            onPrimary = { showConfirm.value = false },
            onDismiss = { showConfirm.value = false },
            links = listOf(
                PeldetiaDialogLink(
                    if (deleting.value) "Deleting\u2026" else "Delete everything",
                    confirm,
                ),
            ),
        )
    }
}

/**
 * For example, with accountsOnline true the result is the base sentence followed by a pointer to
 * the account paragraph. With false it is the base sentence alone.
 */
internal fun privacyKeptOnPhone(accountsOnline: Boolean): String {
    val base = "Your emergency profile, the people in Family & Friends, your conversations and your emergency records are kept in the app's database on this device."
    return if (accountsOnline) {
        "$base Your emergencies are also kept in your account — see below."
    } else {
        base
    }
}

internal fun privacyWhatLeavesThePhone(
    smartRepliesConfigured: Boolean,
    accountsOnline: Boolean,
    nearbyLookupConfigured: Boolean,
): String {
    // Sentences are added in a fixed order and joined with single spaces into one paragraph. With
    // all three flags false, only the four unconditional sentences remain: texting, speech
    // recognition, maps, and the closing line. With all three true there are seven.
    val lines = buildList {
        if (smartRepliesConfigured) {
            add("What you say or type to Peldetia goes to Google Gemini, to answer you and to check whether it is an emergency.")
        }
        add("When an emergency starts, Peldetia texts the people in Family & Friends from your own number: that it is an emergency, what kind if she knows, and a map link to where you are — and again when you're safe.")
        if (nearbyLookupConfigured) {
            add("To find the nearest stations, your location goes to Google Places, and those stations are texted where you are.")
        }
        if (accountsOnline) {
            add("Your account, and each emergency with its time, kind and locations, are kept in Peldetia's Firebase project.")
        }
        add("When you talk to her, the phone's speech recognition turns your voice into text; on most phones that goes through Google's servers.")
        add("During an emergency, the map and travel times send the map area and route points to OpenStreetMap and the OSRM router.")
        add("Nothing else leaves the phone.")
    }
    return lines.joinToString(" ")
}

internal fun privacyWhoElseIsInvolved(
    smartRepliesConfigured: Boolean,
    accountsOnline: Boolean,
    nearbyLookupConfigured: Boolean,
): String {
    // Built the same way as privacyWhatLeavesThePhone. With every flag false five sentences
    // remain, and with every flag true there are eight. The result always ends with the
    // no-advertisers line.
    val lines = buildList {
        if (smartRepliesConfigured) add("Google Gemini answers what you ask her.")
        if (nearbyLookupConfigured) add("Google Places finds the nearest stations.")
        add("Google's speech recognition turns what you say into text on most phones.")
        if (accountsOnline) add("Firebase holds your account and your emergencies.")
        add("OpenStreetMap and OSRM draw the map and work out travel times.")
        add("Your mobile network carries the texts.")
        add("Google Play handles Peldetia+ purchases.")
        add("Nobody else, and no advertisers.")
    }
    return lines.joinToString(" ")
}

@Composable
fun AboutSettingsScreen(
    versionName: String,
    smartRepliesConfigured: Boolean,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenCookies: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The AI disclosure follows the same smartRepliesConfigured flag as the privacy page. It is
    // expandable, so its long text stays folded until tapped.
    SettingsScaffold(
        modifier = modifier,
        title = "About Peldetia",
        onBack = onBack,
        pageIcon = PeldetiaIcons.SettingsAbout,
        pagePose = PeldetiaPagePose.Smiling,
        subtitle = "The version, and how she works.",
    ) {
        SettingsCard {
            // The version string is shown exactly as the caller passes it.
            SettingsFact("Version", versionName)
            SettingsDivider()
            SettingsFact(
                "AI disclosure",
                if (smartRepliesConfigured) {
                    "Peldetia's calm shell is local. With Gemini enabled in this build, prompts and transcripts are sent to Google Gemini for intelligent replies and emergency classification only when that cloud path is used."
                } else {
                    "Peldetia's calm shell is local. In this build Gemini is not configured, so prompts do not leave the app and firm emergency steps come from the on-device safety base only."
                },
                expandable = true,
            )
        }

        Spacer(Modifier.height(18.dp))
        SettingsCard {
            // Technical build details stay out of the product surface.
            SettingsFact("Platform", "Android app")
        }

        Spacer(Modifier.height(18.dp))
        SettingsCard {
            // The three legal links are passed straight through as callbacks; this screen does no
            // navigation itself.
            AboutFooterGroup(onOpenTerms = onOpenTerms, onOpenPrivacy = onOpenPrivacy, onOpenCookies = onOpenCookies)
        }
    }
}

/**
 * The legal documents, one action row each, named by their own titles.
 */
@Composable
private fun AboutFooterGroup(
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenCookies: () -> Unit,
) {
    SettingsActionRow(
        label = peldetiaTermsOfService.title,
        detail = "What Peldetia is, and what it is not.",
        onClick = onOpenTerms,
    )
    SettingsDivider()
    SettingsActionRow(
        label = peldetiaPrivacyPolicy.title,
        detail = "What she keeps, where, and for how long.",
        onClick = onOpenPrivacy,
    )
    SettingsDivider()
    SettingsActionRow(
        label = peldetiaCookiesPolicy.title,
        detail = "Why an app has none.",
        onClick = onOpenCookies,
    )
}

/**
 * A tappable row for actions that leave the page or open a dialog. Unlike SettingsChoice it has no
 * selected state, and it ends in a forward chevron.
 */
@Composable
internal fun SettingsActionRow(
    label: String,
    detail: String,
    onClick: () -> Unit,
    helpIcon: ImageVector? = null,
) {
    val colors = PeldetiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // minHeight, not height, so the detail text can wrap.
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // Screen readers hear the label and detail as one sentence, in the same "label.
                // detail" form that SettingsChoice uses.
                contentDescription = "$label. $detail"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (helpIcon != null) {
            SettingsRowIcon(helpIcon)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = colors.cocoaInk,
                style = PeldetiaTypography.settingsRow,
            )
            Text(
                detail,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }
        // The chevron has no content description, since the row's own description already covers
        // the action.
        Icon(
            imageVector = PeldetiaIcons.ChevronForward,
            contentDescription = null,
            modifier = Modifier
                .size(14.dp),
            tint = colors.taupe,
        )
    }
}
