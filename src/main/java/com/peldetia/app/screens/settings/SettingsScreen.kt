/*
 * Draws the Profile tab as a scrolling column of account and settings entries, with a tab bar
 * pinned under it and a status-bar scrim over it. SettingsScreen keeps no user state of its own.
 * It receives the name, email and photo URI, owns only the photo-picker launcher and the scroll
 * state, and sends every choice back out through its callbacks. ProfileHeader turns the nullable
 * name and email into the greeting, the initial and the signed-in cues. A picked photo returns as
 * a URI string through onProfilePhotoPicked, and removal passes null through the same callback.
 * BrushTitle and SectionLabel are small reusable text pieces that SettingsScreen does not call.
 */
package com.peldetia.app.screens.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaRoomHero
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import com.peldetia.designsystem.components.PeldetiaCapsLabel
import com.peldetia.designsystem.components.PeldetiaLightCard
import com.peldetia.designsystem.components.PeldetiaLightRow
import com.peldetia.designsystem.components.PeldetiaStatusPill
import com.peldetia.designsystem.components.PeldetiaTile
import com.peldetia.designsystem.components.PeldetiaTileRow
import com.peldetia.designsystem.components.PeldetiaWideTile
import com.peldetia.designsystem.components.peldetiaScript

// Avatar + edit-badge sizes.
private val AVATAR_SIZE = 56.dp
/**
 * The badge sits over the bottom-end corner of the 56dp avatar, so its size sets how much of the
 * circle it covers.
 */
private val EDIT_BADGE = 22.dp

/**
 * The Profile tab:
 *  - the room hero (greeting and a short line) and the account card;
 *  - the emergency profile row;
 *  - two-up tiles (Notifications · Voice & Speech) and a full-width General tile;
 *  - "Your data" — Activity log · Privacy & Security — plus Peldetia · About;
 *  - the "A little support…" handwritten sign-off.
 *
 * The hero and account card live inside the scroll column; the pill tab bar sits
 * below it at the foot of the screen.
 * Stateless: the user and navigation are hoisted from the graph.
 */
@Composable
fun SettingsScreen(
    userName: String?,
    userEmail: String?,
    profilePhotoUri: String?,
    onProfilePhotoPicked: (String?) -> Unit,
    onBack: () -> Unit,
    onOpenSection: (SettingsSection) -> Unit,
    onOpenProfile: () -> Unit,
    onTabSelected: (PeldetiaTab) -> Unit = {},
    onTabReselected: () -> Unit = {},
    onSos: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The context is read here, during composition, because the picker result arrives later in a
    // plain callback where LocalContext cannot be read.
    val context = LocalContext.current

    // Photo picker. A taken URI is persisted (so it survives the grant lapsing) before
    // it's recorded; a null result is a cancel, which leaves the photo unchanged.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            // If takePersistableUriPermission throws, runCatching drops the failure and the URI is
            // still reported below, so a photo can be recorded without a lasting read grant.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // The caller gets the URI as a string; null on this same callback means removal, as
            // sent by onRemovePhoto.
            onProfilePhotoPicked(it.toString())
        }
    }

    // Children of the Box stack in order, so the scrim added last is drawn over the scrolling
    // column.
    Box(modifier.fillMaxSize().background(PeldetiaTheme.colors.cream)) {
        // The scroll state is created outside the Column so both the scrolling column and
        // PeldetiaStatusBarScrim read the same position.
        val scroll = rememberScrollState()
        // Navigation-bar padding sits on the outer column, so it lifts the tab bar, the last
        // child, clear of the system bar.
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            // weight(1f) measures the tab bar at its own height first and gives the scroll region
            // whatever height is left, which keeps the bar on screen however long the content is.
            Column(Modifier.weight(1f).verticalScroll(scroll)) {
                // The room hero and account card scroll with the content.
                ProfileHeader(
                    userName = userName,
                    userEmail = userEmail,
                    profilePhotoUri = profilePhotoUri,
                    onBack = onBack,
                    onChangePhoto = {
                        photoPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onRemovePhoto = { onProfilePhotoPicked(null) },
                )
                // The 16dp side padding matches the account card's, so cards and tiles share one
                // left edge.
                Column(
                    Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The emergency profile — one full-width row of its own.
                    PeldetiaLightCard {
                        // This row calls onOpenProfile rather than onOpenSection, so the emergency
                        // profile is routed apart from the SettingsSection destinations.
                        PeldetiaLightRow(
                            vector = PeldetiaLineIcons.heart,
                            title = "Emergency profile",
                            detail = "Your name, number and medical notes.",
                            onClick = onOpenProfile,
                        )
                    }

                    // PREFERENCES — two-up tiles, then the full-width General tile.
                    PeldetiaCapsLabel("Preferences", modifier = Modifier.padding(top = 12.dp))
                    // Each tile gets an equal weight of 1f, so the two halves split the row's
                    // width evenly whatever their text length.
                    PeldetiaTileRow(
                        first = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.bell, title = "Notifications",
                                detail = "Emergency and family alerts",
                                onClick = { onOpenSection(SettingsSection.Notifications) },
                                modifier = Modifier.weight(1f),
                            )
                        },
                        second = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.wave, title = "Voice & Speech",
                                detail = "The wake phrase, her voice",
                                onClick = { onOpenSection(SettingsSection.Voice) },
                                modifier = Modifier.weight(1f),
                            )
                        },
                    )
                    // The General tile spans the full width under the pair, closing the
                    // Preferences group.
                    PeldetiaWideTile(
                        icon = PeldetiaLineIcons.sliders, title = "General",
                        detail = "Your profile, motion, the welcome screen",
                        onClick = { onOpenSection(SettingsSection.General) },
                    )

                    // YOUR DATA — activity log + privacy, then Peldetia · About.
                    PeldetiaCapsLabel("Your data", modifier = Modifier.padding(top = 12.dp))
                    PeldetiaTileRow(
                        first = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.list, title = "Activity log",
                                detail = "Every emergency you've started",
                                onClick = { onOpenSection(SettingsSection.Activity) },
                                modifier = Modifier.weight(1f),
                            )
                        },
                        second = {
                            PeldetiaTile(
                                icon = PeldetiaLineIcons.lock, title = "Privacy & Security",
                                detail = "What stays on your phone",
                                onClick = { onOpenSection(SettingsSection.Privacy) },
                                modifier = Modifier.weight(1f),
                            )
                        },
                    )
                    // About is a single card row, not a tile, so it stands alone under its own
                    // label.
                    PeldetiaCapsLabel("Peldetia", modifier = Modifier.padding(top = 12.dp))
                    PeldetiaLightCard {
                        PeldetiaLightRow(
                            vector = PeldetiaLineIcons.info,
                            title = "About Peldetia",
                            detail = "Version, and how she works",
                            onClick = { onOpenSection(SettingsSection.About) },
                        )
                    }

                    // The handwritten sign-off note.
                    SignOff()
                    // The trailing spacer leaves a gap between the sign-off and the tab bar when
                    // scrolled to the end.
                    Spacer(Modifier.height(10.dp))
                }
            }
            // Pill tab bar at the foot of the screen, below the scrolling content.
            PeldetiaTabBar(
                selected = PeldetiaTab.Profile,
                onSelect = onTabSelected,
                onSos = onSos,
                onReselect = onTabReselected,
            )
        }
        // The scrim receives the shared scroll state and, placed last in the Box, draws above the
        // content.
        PeldetiaStatusBarScrim(scroll)
    }
}

/**
 * The handwritten page brush-title: [text] on a short blush ribbon, flanked by two small
 * rose flowers.
 */
@Composable
fun BrushTitle(text: String, modifier: Modifier = Modifier) {
    // The layout is flower, ribbon, flower, centred vertically so the 14dp flowers line up with
    // the middle of the script text.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Flanking flower.
        PeldetiaFlower(PeldetiaTheme.colors.rose.copy(alpha = 0.7f), true, Modifier.size(14.dp))
        // Modifier order matters here. The outer 10dp padding keeps a gap to the flowers, clip
        // with 50 percent corners makes a full pill that the gradient is then painted into, and
        // the inner padding sets the text inset inside the ribbon. The gradient runs blush,
        // blushDeep, blush, so the ribbon is deepest at its centre.
        Box(
            Modifier
                .padding(horizontal = 10.dp)
                .clip(PeldetiaShapes.pill)
                .background(
                    Brush.horizontalGradient(
                        listOf(PeldetiaTheme.colors.blush, PeldetiaTheme.colors.blushDeep, PeldetiaTheme.colors.blush),
                    ),
                )
                .padding(horizontal = 22.dp, vertical = 2.dp),
        ) {
            // Script heading.
            Text(
                text = text,
                color = PeldetiaTheme.colors.berry,
                style = peldetiaScript.copy(fontSize = 32.sp, lineHeight = 38.sp),
            )
        }
        // This matches the left flower's colour, alpha and size, so the title looks symmetric.
        PeldetiaFlower(PeldetiaTheme.colors.rose.copy(alpha = 0.7f), true, Modifier.size(14.dp))
    }
}

/**
 * A heading group label — small caps, generously tracked, in taupe; a real heading so
 * screen-reader users can navigate by section.
 */
@Composable
private fun SectionLabel(text: String) {
    // The text is uppercased here, so callers pass ordinary case. The heading semantics let screen
    // readers jump between groups.
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .padding(start = 6.dp, top = 8.dp)
            .semantics { heading() },
        color = PeldetiaTheme.colors.taupe,
        style = PeldetiaTypography.chatStatus.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.2.sp,
        ),
    )
}

/** The quiet handwritten sign-off note. */
@Composable
private fun SignOff() {
    // One decorative signature — clearAndSetSemantics keeps the flank flowers and the
    // quote from being read as "flower, text, flower".
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These are the same flower settings as in BrushTitle, so the sign-off matches the page
        // titles.
        PeldetiaFlower(PeldetiaTheme.colors.rose.copy(alpha = 0.7f), true, Modifier.size(14.dp))
        // rotate(-4f) tilts the note four degrees counter-clockwise only when drawn; its layout
        // size stays unrotated, so neighbours do not shift. The embedded newline splits it into
        // two centred lines.
        Text(
            "A little support,\na lot of heart.",
            Modifier.padding(horizontal = 10.dp).rotate(-4f),
            color = PeldetiaTheme.colors.berry,
            textAlign = TextAlign.Center,
            style = peldetiaScript.copy(fontSize = 20.sp, lineHeight = 22.sp),
        )
        // This flower mirrors the left one so the rotated note sits centred between them.
        PeldetiaFlower(PeldetiaTheme.colors.rose.copy(alpha = 0.7f), true, Modifier.size(14.dp))
    }
}

/**
 * The room hero — the PROFILE caps title, a greeting by the signed-in user's first name
 * and a short line beneath it — followed by the account card with the avatar, full name,
 * email and "Signed in" pill.
 */
@Composable
private fun ProfileHeader(
    userName: String?,
    userEmail: String?,
    profilePhotoUri: String?,
    onBack: () -> Unit,
    onChangePhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // Signed-in status depends only on the email being present; a name with no email still counts
    // as signed out.
    val signedIn = userEmail != null
    // Greet by first name — substringBefore handles a single name (no space) fine too.
    val firstName = userName?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }
    // The initial takes the name and falls back to the email only when the name is null. For
    // example, "first last" gives "F", and a null name with email "me@x" gives "M". A blank name
    // trims to empty and gives null without trying the email. firstName likewise comes out null
    // for a blank name, because substringBefore returns "" and takeIf rejects it.
    val initial = (userName ?: userEmail)?.trim()?.firstOrNull()?.uppercaseChar()?.toString()

    // The trailing lambda is the hero's body content: the caps title, greeting and subtitle that
    // follow.
    PeldetiaRoomHero(height = 220.dp, fullBleed = true, onBack = onBack) {
        // Tracked letterspaced small caps.
        Text(
            "PROFILE",
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            ),
        )
        // Branch order matters. A usable first name always wins, so a name without an email still
        // gets "Hi, first."; an email-only user gets "Your profile"; neither gives "Not signed
        // in".
        Text(
            text = when {
                firstName != null -> "Hi, $firstName."
                signedIn -> "Your profile"
                else -> "Not signed in"
            },
            // Ink so this page-title heading reads as text on cream.
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.settingsRow.copy(
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp,
            ),
            modifier = Modifier.padding(top = 8.dp).semantics { heading() },
        )
        // The subtitle depends only on signedIn, not on whether a first name was found.
        Text(
            text = if (signedIn) {
                "Your account, your settings, and how Peldetia looks after you."
            } else {
                "Sign in to keep your emergency profile."
            },
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    // The account card below the hero: the avatar, full name, email and the "Signed in" state.
    PeldetiaLightCard(Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
        // The Row holds avatar, text column and optional pill. The weighted text column takes the
        // leftover width, so the pill stays at the end and long text ellipsizes.
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar shows the chosen photo when there is one, else the initial.
            // Tapping it opens the system photo picker to choose or change it; the small
            // pencil badge advertises that it's editable. The photo is cropped to a circle.
            Box(contentAlignment = Alignment.BottomEnd) {
                // clip comes before clickable so the press ripple is confined to the circle. The
                // description switches between "Add" and "Change" with the photo URI;
                // script may be null when neither name nor email yields a character.
                ProfilePhoto(
                    uri = profilePhotoUri,
                    size = AVATAR_SIZE,
                    modifier = Modifier
                        .clip(CircleShape)
                        .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape)
                        .clickable(role = Role.Button, onClick = onChangePhoto)
                        .semantics {
                            // The description is set explicitly because the clickable alone gives
                            // the avatar a button role but no label.
                            contentDescription = if (profilePhotoUri == null) {
                                "Add a profile photo"
                            } else {
                                "Change your profile photo"
                            }
                        },
                    script = initial,
                )
                // Declared after the photo in a BottomEnd-aligned Box, the badge is drawn over the
                // avatar's lower-right corner. It calls the same onChangePhoto, so both targets
                // open the picker, and its label always says "Change" even when no photo is set.
                Box(
                    Modifier
                        .size(EDIT_BADGE)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape)
                        .clickable(role = Role.Button, onClick = onChangePhoto)
                        .semantics { contentDescription = "Change your profile photo" },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon's content description is null because the badge's own semantics
                    // already carry the label.
                    Icon(PeldetiaLineIcons.edit, null, Modifier.size(12.dp), tint = PeldetiaTheme.colors.cocoaInk)
                }
            }
            // The 14dp start padding is the gap between the avatar and the name, and feeds the
            // Remove photo offset below.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                // The name falls back to "Your account" or "No account" by signed-in state and is
                // held to one ellipsized line.
                Text(
                    userName ?: (if (signedIn) "Your account" else "No account"),
                    color = PeldetiaTheme.colors.cocoaInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
                // Without an email this line shows the on-phone note in its place, which is why it
                // allows two lines.
                Text(
                    userEmail ?: "Your emergency profile stays on this phone.",
                    color = PeldetiaTheme.colors.taupe,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The pill is shown only when an email is present, in step with signedIn above.
            if (signedIn) PeldetiaStatusPill("Signed in", PeldetiaTheme.colors.colorStatusConfirmed)
        }
        // Remove the photo — offered only once one is set.
        if (profilePhotoUri != null) {
            // The 86dp start padding is 16dp card padding plus 56dp avatar plus 14dp gap, so the
            // link lines up under the name. clip comes before clickable and the vertical padding
            // after it, so the pill-shaped touch area and ripple include that padding. The tap
            // goes through onRemovePhoto, which SettingsScreen maps to onProfilePhotoPicked(null).
            Text(
                "Remove photo",
                color = PeldetiaTheme.colors.berry,
                style = PeldetiaTypography.chatStatus.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .padding(start = 86.dp, bottom = 10.dp)
                    .clip(PeldetiaShapes.pill)
                    .clickable(role = Role.Button, onClick = onRemovePhoto)
                    .padding(vertical = 6.dp),
            )
        }
    }
}
