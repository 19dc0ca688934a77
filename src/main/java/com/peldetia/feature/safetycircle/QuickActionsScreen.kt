/*
 * Builds the Safety Circle quick-actions page: a ring of emergency buttons around a central 911
 * button, settings-style rows for the same actions, an at-a-glance card, grouped feature rows, a
 * discreet-mode card and a dialog for finding nearby help. QuickActionsScreen owns all the screen
 * state: share progress, the two error messages and whether the dialog is open. It passes plain
 * lambdas down to ActionRing, Satellite and the row helpers, which only draw and report taps. Both
 * ways to share location launch the same call and write the same sharing and shareError state, so
 * the ring's spinner and error note reflect either one. Ring positions all come from one box size
 * and radius, turned into offsets with sine and cosine in Satellite and atAngle.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaIncidentType
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaCapsLabel
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaIcon
import com.peldetia.designsystem.components.PeldetiaLightCard
import com.peldetia.designsystem.components.PeldetiaTile
import com.peldetia.designsystem.components.PeldetiaTab

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen quick actions page: call 911, share your location, find help nearby and the other features.
 */
@Composable
fun QuickActionsScreen(
    onBack: () -> Unit,
    onCallSos: () -> Unit,
    contacts: List<EmergencyContact>,
    onShareLocation: suspend () -> Boolean,
    onFindNearby: suspend (NearbyPlace) -> Boolean,
    modifier: Modifier = Modifier,
    onOpenCircle: () -> Unit = {},
    onFindHelp: () -> Unit = {},
    onAddContact: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    startAtFeatures: Boolean = false,
    onTabSelected: ((PeldetiaTab) -> Unit)? = null,
    onMedicalInfo: () -> Unit = onCallSos,
) {
    // This scope belongs to the composition, so share and find-nearby coroutines launched from it
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // True while a location share is running; it drives the spinner on the "Share location"
    // satellite and is written only through the setSharing callback.
    var sharing by remember { mutableStateOf(false) }
    // Message shown under the ring after a failed share; null hides the note. The ring satellite
    // and the "Share my location now" row both write it.
    var shareError by remember { mutableStateOf<String?>(null) }
    // Set to a fixed message when onFindNearby throws and cleared when it returns true; a false
    // result leaves any earlier message in place.
    var findError by remember { mutableStateOf<String?>(null) }
    var showFindHelp by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Attached to the "Other features" column below, so calling bringIntoView scrolls that column
    // into the visible part of the page's vertical scroll.
    val featuresAnchor = remember { BringIntoViewRequester() }

    // The effect is keyed on startAtFeatures, so it runs again whenever the flag changes; a false
    // value does nothing and leaves the scroll position alone.
    LaunchedEffect(startAtFeatures) {
        if (startAtFeatures) {
            // Short delay, then scroll the features section into view.
            delay(250)
            featuresAnchor.bringIntoView()
        }
    }

    // The whole page scrolls as one column inside the backdrop; the find-help dialog is declared
    // outside it and overlays the page.
    CirclePageBackdrop(modifier = modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(scroll).padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            QuickActionsTopBar(
                onBack = onBack,
                onManage = onOpenCircle,
                activeTab = PeldetiaTab.Circle,
                onTabSelected = onTabSelected,
            )
            // Content is capped at 460dp wide and centred, so the cards don't stretch edge to edge
            // on wide screens.
            Column(Modifier.widthIn(max = 460.dp).padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(16.dp))
                // The ring's share tap and the share row below launch the same call with the same
                // setters, so either one updates the single spinner and the single error note.
                ActionRing(
                    sharingLocation = sharing,
                    onCallSos = onCallSos,
                    onShareLocation = { if (!sharing) scope.launch { shareLocation(onShareLocation, setSharing = { sharing = it }, setError = { shareError = it }) } },
                    onFindHelp = { showFindHelp = true },
                    onOpenCircle = onOpenCircle,
                )
                // Each note stays hidden while its message is null; the second argument only names
                // the action for screen readers.
                Note(shareError, "Share your location")
                Note(findError, "Find help nearby")
                Spacer(Modifier.height(18.dp))

                // The quick actions as settings-style rows.
                Box(Modifier.fillMaxWidth().peldetiaElevation(2.dp, RoundedCornerShape(18.dp))
                    .background(PeldetiaTheme.colors.surface, RoundedCornerShape(18.dp)),) {
                    Column {
                        RefRow(Icons.Outlined.People, "Your circle", "Manage who gets involved",
                            onClick = onOpenCircle,
                        )
                        RefDivider(startIndent = 64.dp)
                        RefRow(Icons.Outlined.PersonAdd, "Add a contact", "Someone new to reach in a crisis",
                            onClick = onAddContact,
                        )
                        RefDivider(startIndent = 64.dp)
                        RefRow(Icons.Outlined.PinDrop, "Share my location now", "Send a fresh location to everyone",
                            onClick = { if (!sharing) scope.launch { shareLocation(onShareLocation, setSharing = { sharing = it }, setError = { shareError = it }) } },
                            iconColor = PeldetiaTheme.colors.berry,
                        )
                        RefDivider(startIndent = 64.dp)
                        // onMedicalInfo defaults to onCallSos, so unless the caller passes its own
                        // handler this row does the same as the central 911 button.
                        RefRow(Icons.Outlined.LocalHospital, "Set up medical information", "What the 911 call shares",
                            onClick = onMedicalInfo,
                        )
                        RefDivider(startIndent = 64.dp)
                        RefRow(Icons.Outlined.NotificationsOff, "Check-in reminders", "Manage your reminders",
                            onClick = onOpenSettings,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                Section("At a glance", compact = true)
                val glanceShape = RoundedCornerShape(18.dp)
                Box(Modifier.fillMaxWidth().peldetiaElevation(2.dp, glanceShape)
                    .background(PeldetiaTheme.colors.surface, glanceShape),) {
                    AtAGlanceCard(onOpenCircle = onOpenCircle, contacts = contacts)
                }

                Spacer(Modifier.height(20.dp))
                Section("Other features")
                // Groups the feature list by category name; only the three names listed below are
                // shown, in that fixed order.
                val cats = FEATURES.groupBy { it.cat }
                Column(
                    Modifier.fillMaxWidth().navigationBarsPadding()
                        .padding(top = 6.dp, bottom = 24.dp)
                        .bringIntoViewRequester(featuresAnchor),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // return@forEach only moves on to the next category name when a category has
                    // no features; it does not end the loop.
                    listOf("Support", "Around you", "Planning").forEach { name ->
                        val items = cats[name] ?: return@forEach
                        Box(Modifier.fillMaxWidth().peldetiaElevation(2.dp, RoundedCornerShape(18.dp))
                            .background(PeldetiaTheme.colors.surface, RoundedCornerShape(18.dp)),) {
                            Column {
                                // A divider goes before every row but the first, so n rows get n-1
                                // dividers.
                                items.forEachIndexed { i, feature ->
                                    if (i > 0) RefDivider(startIndent = 64.dp)
                                    RefRow(
                                        icon = feature.icon,
                                        title = feature.label,
                                        meta = feature.desc,
                                        onClick = {
                                            when (feature.id) {
                                                "breathe" -> onOpenSettings()
                                                "walk" -> onFindHelp()
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // White bordered card that acts as one button; its semantics give screen
                    // readers a single description for the card.
                    Box(Modifier.fillMaxWidth().peldetiaElevation(2.dp, RoundedCornerShape(18.dp))
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .border( 1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(18.dp))
                        .clickable(role = Role.Button, onClick = onOpenSettings)
                        .semantics { contentDescription = "Go quiet. Clears the screen and opens discreet mode so Peldetia is out of sight." }
                        .padding(horizontal = 14.dp, vertical = 16.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("Go quiet", style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold), color = PeldetiaTheme.colors.cocoaInk)
                            Text("Clears the screen and opens discreet mode, so Peldetia is out of sight everywhere.",
                                style = PeldetiaTypography.body.copy(fontSize = 13.sp), color = Color(0xFF4A2A32))
                        }
                    }
                }
            }
        }
    }

    // Shown only while showFindHelp is true; both dismissing and the Close button simply set it
    // back to false.
    if (showFindHelp) {
        AlertDialog(
            onDismissRequest = { showFindHelp = false },
            confirmButton = { TextButton(onClick = { showFindHelp = false }) { Text("Close") } },
            title = { Text("Find help nearby", style = PeldetiaTypography.label, color = Color(0xFF160C0E)) },
            text = {
                Column {
                    // One row per NearbyPlace entry, in declaration order; tapping a row closes
                    // the dialog before the lookup starts.
                    NearbyPlace.entries.forEachIndexed { i, place ->
                        if (i > 0) RefDivider(startIndent = 64.dp)
                        RefRow(
                            icon = place.icon(),
                            title = place.label,
                            meta = null,
                            onClick = {
                                showFindHelp = false
                                scope.launch {
                                    // runCatching turns anything onFindNearby throws into the
                                    // connection message, and a true result clears an earlier
                                    // error.
                                    runCatching { if (onFindNearby(place)) findError = null }
                                        .onFailure { findError = "Our connection failed. Please try again." }
                                }
                            },
                        )
                    }
                }
            },
            containerColor = PeldetiaTheme.colors.shell,
        )
    }
}

/**
 * Picks each place's icon from the incident-type icon map and falls back to the generic location
 * icon when the map has no entry for that type.
 */
@Composable
private fun NearbyPlace.icon(): ImageVector = when (this) {
    NearbyPlace.HOSPITAL -> PeldetiaIcons.incidentType[PeldetiaIncidentType.MEDICAL] ?: PeldetiaIcons.location
    NearbyPlace.POLICE -> PeldetiaIcons.incidentType[PeldetiaIncidentType.POLICE] ?: PeldetiaIcons.location
    NearbyPlace.FIRE_STATION -> PeldetiaIcons.incidentType[PeldetiaIncidentType.FIRE] ?: PeldetiaIcons.location
}

// The call / share / help / circle cluster + central call button.
@Composable
internal fun ActionRing(
    sharingLocation: Boolean,
    onCallSos: () -> Unit,
    onShareLocation: () -> Unit,
    onFindHelp: () -> Unit,
    onOpenCircle: () -> Unit,
) {
    // Every ring measurement is derived from the width this box is given.
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The ring box is the available width, capped at 300dp. On a 360dp screen the inner
        // column's 20dp side padding leaves 320dp, so box = 300dp; on a 320dp screen it leaves
        // 280dp, so box = 280dp.
        val box = minOf(maxWidth, 300.dp)
        // One radius serves the dashed track, the flowers and the satellites, so on a 300dp box r
        // = 108dp. On that box the blush disc (0.42) is 126dp and the call button (0.35) is 105dp,
        // which leaves a 10.5dp blush rim.
        val r = box * 0.36f
        val dash = PeldetiaTheme.colors.blushDeep
        // TopStart alignment matters because atAngle offsets the flowers from the box's top-left
        // corner, while the centre disc, the call button and the satellites align to Center
        // themselves.
        Box(Modifier.size(box), contentAlignment = Alignment.TopStart) {
            // ring track (decorative)
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // With no center given, drawCircle centres on the canvas, which fills the box, so
                // the track circles the box centre at radius r with 4dp dashes and 8dp gaps. The
                // canvas semantics are cleared, so screen readers skip it.
                drawCircle(
                    color = dash, radius = r.toPx(),
                    style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 8.dp.toPx()))),
                )
            }
            // orbiting flowers
            listOf(-30f, 90f, 210f).forEach { deg ->
                PeldetiaFlower(
                    PeldetiaTheme.colors.rose.copy(alpha = 0.75f),
                    filled = false,
                    modifier = Modifier.atAngle(deg, r, box, 12.dp).size(12.dp),
                )
            }
            // backdrop disc behind the call button
            Box(Modifier.align(Alignment.Center).size(box * 0.42f).clip(CircleShape).background(PeldetiaTheme.colors.blush))
            // central 911 call button
            Column(
                Modifier.align(Alignment.Center).size(box * 0.35f).peldetiaElevation(6.dp, CircleShape)
                    .clip(CircleShape).background(PeldetiaTheme.colors.berry)
                    .clickable(role = Role.Button, onClick = onCallSos)
                    .semantics { contentDescription = "Call 911. Starts an emergency and opens your dialer with 911 ready to call." },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The icon has no description of its own; the button's semantics above supply the
                // spoken label.
                Icon(PeldetiaLineIcons.Phone, null, Modifier.size(26.dp), tint = PeldetiaTheme.colors.onBerry)
                Text("Call 911", color = PeldetiaTheme.colors.onBerry, style = PeldetiaTypography.label.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold), modifier = Modifier.padding(top = 4.dp))
            }
            // orbiting actions
            Satellite(PeldetiaLineIcons.Pin, "Share location", -90f, r, box, onShareLocation, loading = sharingLocation)
            // Angles are measured with y pointing down, so the share satellite at -90° sits at the
            // top, this one at 150° sits lower left and find help at 30° sits lower right. The
            // flowers at -30°, 90° and 210° fall halfway between them, so an item appears every
            // 60° round the ring.
            Satellite(PeldetiaLineIcons.People, "Your circle", 150f, r, box, onOpenCircle)
            Satellite(PeldetiaLineIcons.Search, "Find help", 30f, r, box, onFindHelp)
        }
    }
}

/**
 * Places one labelled action button at the polar offset (r, deg) from the parent box's centre;
 * while loading, the icon is swapped for a spinner.
 */
@Composable
private fun BoxScope.Satellite(
    icon: ImageVector,
    label: String,
    deg: Float,
    r: Dp,
    box: Dp,
    onClick: () -> Unit,
    loading: Boolean = false,
) {
    // Degrees are converted to radians, then the polar point to x and y offsets: for r = 108dp at
    // 30°, dx ≈ 93.5dp and dy = 54dp.
    val rad = Math.toRadians(deg.toDouble())
    val dx = r * cos(rad).toFloat()
    val dy = r * sin(rad).toFloat()
    // The offset is applied after Center alignment, so it moves the column away from the box
    // centre; the extra 14dp moves the whole column, label included, further down. In the 30°
    // example the final offset is about (93.5dp, 68dp).
    Column(
        Modifier.align(Alignment.Center).offset(dx, dy + 14.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 54dp circle, so swapping the icon for the spinner never changes the satellite's
        // size or position.
        Box(
            Modifier.size(54.dp).peldetiaElevation(3.dp, CircleShape).clip(CircleShape).background(Color.White)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = PeldetiaTheme.colors.berry, strokeWidth = 2.dp)
            } else {
                // No description on the icon, because the column merges its descendants and
                // carries the label as its description.
                Icon(icon, null, Modifier.size(22.dp), tint = PeldetiaTheme.colors.cocoaInk)
            }
        }
        // Label on a surface-coloured pill.
        Text(
            label,
            style = PeldetiaTypography.label.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(6.dp)).background(PeldetiaTheme.colors.surface)
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}

/**
 * Returns an offset from the box's top-left corner that centres an item of the given size on the
 * ring point at deg. For box 300dp, r 108dp, size 12dp at 90°: x = 150 + 0 - 6 = 144dp and y = 150
 * + 108 - 6 = 252dp. At -30°: x ≈ 237.5dp and y = 90dp.
 */
private fun Modifier.atAngle(deg: Float, r: Dp, box: Dp, size: Dp): Modifier {
    val rad = Math.toRadians(deg.toDouble())
    val cx = box / 2
    val cy = box / 2
    // Subtracting half the size turns the ring point into a top-left corner, so the caller must
    // give the item that same size after this offset for it to land centred.
    val x = cx + r * cos(rad).toFloat() - size / 2
    val y = cy + r * sin(rad).toFloat() - size / 2
    return this.offset(x, y)
}

/**
 * Red status line under the ring that reports one action's failure.
 */
@Composable
internal fun Note(text: String?, what: String) {
    // Visible only while text is non-null; orEmpty satisfies Text's non-null parameter.
    AnimatedVisibility(text != null) {
        // The spoken description puts the action name first, for example "Find help nearby: Our
        // connection failed. Please try again.", so a screen reader user hears which action
        // failed.
        Text(
            text = text.orEmpty(),
            style = PeldetiaTypography.chatStatus,
            color = PeldetiaTheme.colors.colorStatusFailed,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)
                .semantics { contentDescription = "$what: ${text.orEmpty()}" },
        )
    }
}

/**
 * Runs the location share with the spinner on, then turns it off; a false result or a throw sets
 * the failure note, a success clears it. Nothing here sends anything to 911 itself.
 */
private suspend fun shareLocation(
    onShareLocation: suspend () -> Boolean,
    setSharing: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    setSharing(true)
    val ok = runCatching { onShareLocation() }.getOrDefault(false)
    setSharing(false)
    setError(if (ok) null else "I couldn't get your location. Turn location on and try again.")
}

/** Back arrow, page title and the circle's "Manage" link; with [onTabSelected], the circle tabs. */
@Composable
private fun QuickActionsTopBar(
    onBack: () -> Unit,
    onManage: () -> Unit,
    activeTab: PeldetiaTab,
    onTabSelected: ((PeldetiaTab) -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                PeldetiaLineIcons.back,
                "Back",
                Modifier.size(44.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onBack).padding(10.dp),
                tint = PeldetiaTheme.colors.cocoaInk,
            )
            Text(
                "Quick actions",
                style = PeldetiaTypography.chatTitle,
                color = PeldetiaTheme.colors.cocoaInk,
                modifier = Modifier.weight(1f).padding(start = 6.dp),
            )
            Text(
                "Manage",
                style = PeldetiaTypography.label,
                color = PeldetiaTheme.colors.berry,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onManage).padding(8.dp),
            )
        }
        if (onTabSelected != null) {
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PeldetiaTab.entries.forEach { tab ->
                    val active = tab == activeTab
                    Text(
                        tab.label,
                        style = PeldetiaTypography.tabLabel,
                        color = if (active) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.cocoaInk,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (active) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shell)
                            .clickable(role = Role.Tab) { onTabSelected(tab) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}

/** A caps section heading; [compact] trims the space above it. */
@Composable
private fun Section(title: String, compact: Boolean = false) {
    PeldetiaCapsLabel(title, Modifier.fillMaxWidth().padding(top = if (compact) 0.dp else 6.dp, bottom = 8.dp))
}

/** Who the circle reaches right now: how many contacts have a number to text. */
@Composable
private fun AtAGlanceCard(onOpenCircle: () -> Unit, contacts: List<EmergencyContact>) {
    val reachable = contacts.count { !it.phoneNumber.isNullOrBlank() }
    RefRow(
        icon = PeldetiaLineIcons.people,
        title = when (reachable) {
            0 -> "No one to text yet"
            1 -> "1 person gets your texts"
            else -> "$reachable people get your texts"
        },
        meta = contacts.joinToString(", ") { it.name }.ifBlank { "Add someone you trust" },
        onClick = onOpenCircle,
    )
}

/** One row of the "Other features" list. */
private class Feature(val id: String, val cat: String, val icon: ImageVector, val label: String, val desc: String)

private val FEATURES = listOf(
    Feature("breathe", "Support", PeldetiaLineIcons.heart, "Breathe with Peldetia", "A calm minute, in voice settings"),
    Feature("walk", "Around you", PeldetiaLineIcons.pin, "Walk me to help", "The nearest hospital, police or fire station"),
)

/** A light quick-action cell: accent dot, icon, title and one detail line. */
@Composable
internal fun LightActionCell(
    icon: PeldetiaIcon,
    accent: Color,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    PeldetiaLightCard(modifier, onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Box(Modifier.size(36.dp).clip(CircleShape).background(accent.copy(alpha = 0.25f)), contentAlignment = Alignment.Center) {
                Icon(icon.vector, null, Modifier.size(20.dp), tint = PeldetiaTheme.colors.cocoaInk)
            }
            Text(title, style = PeldetiaTypography.label, color = PeldetiaTheme.colors.cocoaInk, modifier = Modifier.padding(top = 10.dp))
            Text(detail, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.taupe)
        }
    }
}

/** A safety-feature tile taking its half of a [PeldetiaTileRow], with an accent dot as badge. */
@Composable
internal fun RowScope.FeatureTile(icon: PeldetiaIcon, accent: Color, title: String, detail: String, onClick: () -> Unit) {
    PeldetiaTile(icon.vector, title, detail, onClick, Modifier.weight(1f)) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(accent))
    }
}
