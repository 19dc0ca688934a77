/*
 * Shows a modal card over a dimmed backdrop for the first alert in the caller's list, and walks
 * through the rest one at a time. FamilyAlertPopup owns the show, hide and swap animations. It
 * keeps a one-slot latch so the outgoing alert can still be drawn while the popup animates away.
 * AlertSheet reads the alert's details state and from it picks the header pill, the title, the
 * status lines and the action row. The text helpers at the bottom turn an emergency view into the
 * title, the subtitle and the location line. Every button reports back through callbacks that
 * carry the alert's eventId; nothing here changes the list itself.
 */
package com.peldetia.feature.family

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.core.data.family.FamilyEmergencyLocation
import com.peldetia.core.data.family.FamilyEmergencyView
import com.peldetia.designsystem.PeldetiaAnimatedSwap
import com.peldetia.designsystem.PeldetiaFonts
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Card entrance, dismissal and backdrop dim durations. Reduce-motion snaps. */
private const val POP_IN_MILLIS = 320

/**
 * Serves both the backdrop fade-out and all three parts of the card's exit, so the card and the
 * dim both finish leaving at 170 ms.
 */
private const val POP_OUT_MILLIS = 170

/**
 * Only the backdrop fade-in uses this. The card starts 60 ms later and runs up to 400 ms, so the
 * backdrop is fully dimmed (at 200 ms) well before the card settles (at 460 ms).
 */
private const val DIM_IN_MILLIS = 200

/**
 * The popup is visible whenever alerts is non-empty and always shows alerts[0]. Clearing only
 * calls onDismiss(eventId), so the next alert appears only once the caller removes the cleared one
 * from the list. An empty list runs the exit animation, and an empty list on the first composition
 * draws nothing.
 */
@Composable
fun FamilyAlertPopup(
    alerts: List<FamilyAlertCardState>,
    onDismiss: (eventId: String) -> Unit,
    onRetry: (eventId: String) -> Unit,
    onOpenMap: (FamilyEmergencyLocation) -> Unit,
    onCall911: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The last alert that was on screen, so a single dismissal can still animate its exit.
    val lastShown = remember { arrayOfNulls<FamilyAlertCardState>(1) }
    // This is a plain remembered array, not Compose state, so writing it during composition
    // schedules no recomposition. It is overwritten only when the list has an entry, so it keeps
    // the last alert after the list empties.
    if (alerts.firstOrNull() != null) lastShown[0] = alerts.firstOrNull()

    // When reduce-motion is on, both the backdrop and the card use None transitions, so the popup
    // appears and disappears in a single frame.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // Visibility follows only whether the list is empty. Moving from one alert to the next keeps
    // this true, so the backdrop stays put and only the inner swap animates.
    AnimatedVisibility(
        visible = alerts.isNotEmpty(),
        modifier = modifier,
        enter = if (reduceMotion) EnterTransition.None else fadeIn(
            animationSpec = tween(
                DIM_IN_MILLIS,
                easing = PeldetiaMotion.easingGentle,
            ),
        ),
        exit = if (reduceMotion) ExitTransition.None else fadeOut(
            animationSpec = tween(
                POP_OUT_MILLIS,
                easing = PeldetiaMotion.easingGentle,
            ),
        ),
    ) {
        // The dimmed backdrop — its taps are absorbed so nothing beneath the popup can be opened.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PeldetiaTheme.colors.cocoaInk.copy(alpha = 0.32f))
                .pointerInput(Unit) { detectTapGestures { } }
                // Pull the card below the top status-bar inset and above the gesture nav.
                .systemBarsPadding()
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Latch the current alert so the exit animation has content to animate out.
            val current = alerts.firstOrNull() ?: lastShown[0]
            // When alerts goes from [A] to [], the exit animation keeps composing this content.
            // firstOrNull is then null, so the latched A is drawn as it fades. current stays null
            // only if no alert was ever shown.
            if (current != null) {
                // All three entrance parts wait 60 ms. The fade then ends at 380 ms, while the
                // slide and scale end at 460 ms. The slide starts a sixth of the card's height low
                // (for a 300 px card, 50 px down), and the scale grows from 94% anchored at the
                // bottom centre, so the card rises into place.
                val cardEnter = if (reduceMotion) EnterTransition.None else
                    fadeIn(
                        animationSpec = tween(
                            POP_IN_MILLIS,
                            delayMillis = 60,
                            easing = PeldetiaMotion.easingEntrance,
                        ),
                    ) +
                        slideInVertically(
                            animationSpec = tween(
                                POP_IN_MILLIS + 80,
                                delayMillis = 60,
                                easing = PeldetiaMotion.easingEntrance,
                            ),
                            initialOffsetY = { it / 6 },
                        ) +
                        scaleIn(
                            animationSpec = tween(
                                POP_IN_MILLIS + 80,
                                delayMillis = 60,
                                easing = PeldetiaMotion.easingEntrance,
                            ),
                            initialScale = 0.94f,
                            transformOrigin = TransformOrigin(0.5f, 1f),
                        )
                // The exit is shorter and subtler than the entrance: 170 ms, dropping a tenth of
                // the card's height and shrinking only to 97%. It is timed to match the backdrop
                // fade-out so both vanish together.
                val cardExit = if (reduceMotion) ExitTransition.None else
                    fadeOut(
                        animationSpec = tween(
                            POP_OUT_MILLIS,
                            easing = PeldetiaMotion.easingGentle,
                        ),
                    ) +
                        slideOutVertically(
                            animationSpec = tween(
                                POP_OUT_MILLIS,
                                easing = PeldetiaMotion.easingGentle,
                            ),
                            targetOffsetY = { it / 10 },
                        ) +
                        scaleOut(
                            animationSpec = tween(
                                POP_OUT_MILLIS,
                                easing = PeldetiaMotion.easingGentle,
                            ),
                            targetScale = 0.97f,
                        )
                // animateEnterExit attaches these transitions to the outer AnimatedVisibility.
                // They therefore run only when the whole popup shows or hides, not when one alert
                // replaces another.
                Box(
                    modifier = Modifier.animateEnterExit(enter = cardEnter, exit = cardExit),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The swap is given the alert's eventId as its content key, so the identity it
                    // compares is the event, not the whole state object. For the alert in front,
                    // indexOf returns 0, so the counter position reads 1.
                    PeldetiaAnimatedSwap(
                        targetState = current,
                        contentKey = { it.eventId },
                        alignment = Alignment.Center,
                    ) { alert ->
                        // Only the first alert is shown; the next one swaps in when it's cleared.
                        AlertSheet(
                            state = alert,
                            position = alerts.indexOf(alert).coerceAtLeast(0) + 1,
                            count = alerts.size,
                            onClear = { onDismiss(alert.eventId) },
                            onRetry = { onRetry(alert.eventId) },
                            onOpenMap = onOpenMap,
                            onCall911 = onCall911,
                        )
                    }
                }
            }
        }
    }
} // FamilyAlertPopup

/**
 * Builds the card for one alert. It first turns the details state into two flags, resolved and
 * notYours. Those flags then choose the pill, the title and the actions. Both the close button and
 * the OK button clear through the same onClear.
 */
@Composable
internal fun AlertSheet(
    state: FamilyAlertCardState,
    position: Int,
    count: Int,
    onClear: () -> Unit,
    onRetry: () -> Unit,
    onOpenMap: (FamilyEmergencyLocation) -> Unit,
    onCall911: () -> Unit,
) {
    val palette = PeldetiaTheme.colors
    val details = state.details
    // Only Found details carry an emergency view; for every other state, view is null.
    val found = details as? FamilyAlertDetails.Found
    val view = found?.view
    // This is true only for Found details whose view reports it is over. Loading and Unavailable
    // count as not resolved, so they keep the response row.
    val resolved = view?.isOver() == true
    val notYours = details is FamilyAlertDetails.NotYours
    // Resolved and not-yours alerts get only an OK that clears them; the rest get the response row.
    val showResponse = !resolved && !notYours
    val who = state.who
    // The lambda is remembered by who, so the semantics block is rebuilt only when the subject
    // changes. When who is null, it falls back to a generic phrase.
    val clearDescription = remember<SemanticsPropertyReceiver.() -> Unit>(who) {
        { contentDescription = "Clear the alert about " + (who ?: "someone in your circle") }
    }
    // The shadow comes before the clip, so it is drawn outside the rounded shape rather than cut
    // off by it. The border comes after the background so it sits on top of the gradient.
    Column(
        modifier = Modifier
            // Width capped so the card floats above the dimmed app; the wrapper's inset padding
            // keeps it clear of the status bar and the gesture nav.
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 20.dp,
                shape = RoundedCornerShape(30.dp),
                ambientColor = palette.cocoa.copy(alpha = 0.10f),
                spotColor = palette.cocoa.copy(alpha = 0.16f),
            )
            .clip(RoundedCornerShape(30.dp))
            .background(Brush.verticalGradient(listOf(palette.shell, palette.cream)))
            .border(1.dp, palette.shellEdge, RoundedCornerShape(30.dp))
            .semantics { paneTitle = "Family alert" }
            // A little more leading inset than trailing.
            .padding(start = 22.dp, top = 16.dp, end = 16.dp, bottom = 22.dp),
    ) {
        // Header — a family pill, then a trailing cluster: the position counter (only when more
        // than one alert is waiting) and the clear button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The order matters only on paper: resolved needs Found details, so it can never be
            // true together with notYours.
            val pillLabel = when {
                resolved -> "ALL CLEAR"
                notYours -> "FAMILY ALERT"
                else -> "FAMILY EMERGENCY"
            }
            // The check glyph is used only for the resolved state. Colour follows the same
            // three-way split as the label: confirm for resolved, taupe for not-yours, and berry
            // for a live emergency.
            HeaderPill(
                pillLabel,
                if (resolved) PeldetiaIcons.confirmed else PeldetiaIcons.familyAlert,
                when {
                    resolved -> palette.confirmDisc
                    notYours -> palette.taupe
                    else -> palette.berry
                },
            )
            // The weighted spacer takes all spare width, which pushes the counter and the close
            // button to the trailing edge.
            Spacer(Modifier.weight(1f))
            // "1 of 3" only when more than one is waiting — a sole alert needs no counter.
            if (count > 1) {
                // With three alerts queued and the first one showing, this reads "1 of 3".
                Text(
                    text = "$position of $count",
                    modifier = Modifier.padding(end = 8.dp),
                    color = palette.taupe,
                    style = sansStyle(13.sp, FontWeight.Medium),
                )
            }
            // Labelled by who it's about (or "someone in your circle" when we don't know who)
            // so a screen reader can tell which alert this clears.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(palette.blush.copy(alpha = 0.7f))
                    .clickable(role = Role.Button, onClick = onClear)
                    .semantics(false, clearDescription),
                contentAlignment = Alignment.Center,
            ) {
                // Purely decorative — the button's own label (set on the Box above) describes it,
                // so the glyph must not be read a second time.
                Icon(
                    imageVector = PeldetiaIcons.close,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = palette.taupe,
                )
            }
        }

        // This extra end inset keeps the title and status block slightly narrower than the header
        // row.
        Column(modifier = Modifier.padding(end = 6.dp)) {
            // The title is the live region — the one assertive thing — with a heading role so a
            // screen reader can jump to it.
            Text(
                text = if (notYours) "Family emergency alert" else titleFor(who, view),
                modifier = Modifier
                    .padding(top = 18.dp)
                    .semantics {
                        heading()
                        liveRegion = LiveRegionMode.Assertive
                    },
                color = palette.cocoaInk,
                style = sansStyle(28.sp, FontWeight.SemiBold, lineHeight = 34.sp),
            )

            // The status block swaps as one unit when the details change.
            PeldetiaAnimatedSwap(targetState = details) { shown ->
                StatusPanel(shown)
            }
        }

        // Buttons are Top-aligned, so a button whose label wraps grows downward without shifting
        // the other one.
        Row(
            modifier = Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A live alert gets up to two buttons. A resolved or not-yours alert gets a single
            // full-width OK.
            if (showResponse) {
                // The secondary action reflects what the alert actually carries — it hides when
                // there's neither a shared location nor a retry path. Labels carry the subject
                // so a screen reader knows whose location this opens.
                val location = view?.location
                // Found details with a location get Open map, and Unavailable gets Try again.
                // Loading, or Found with no location, gets neither, so Call 911 fills the row
                // alone.
                if (location != null) {
                    // The lambda is remembered by location and callback, so the button receives
                    // the same lambda instance across recompositions until either one changes.
                    val openMap = remember(location, onOpenMap) { { onOpenMap(location) } }
                    QuietButton(
                        "Open map", PeldetiaIcons.location,
                        openMap,
                        description = if (who != null) "Open where $who is on a map" else "Open where they are on a map",
                    )
                } else if (details is FamilyAlertDetails.Unavailable) {
                    // This ends up calling the popup's onRetry with this alert's eventId.
                    QuietButton("Try again", null, onRetry, description = "Try loading the details again")
                }
                // Call 911 takes a larger share of the row.
                FilledButton(
                    "Call 911", PeldetiaIcons.callPhone,
                    onCall911,
                    description = "Call 911",
                    fraction = 1.4f,
                )
            } else {
                // OK uses the same onClear as the header's close button, so both end in
                // onDismiss(eventId).
                FilledButton(
                    "OK", null, onClear,
                    description = "OK, clear this alert", fraction = 1f,
                )
            }
        }
    }
} // AlertSheet

/**
 * A rounded chip with a 24 dp coloured disc holding a white 13 dp glyph, followed by a spaced-out
 * uppercase label.
 */
@Composable
private fun HeaderPill(label: String, icon: ImageVector, color: Color) {
    val palette = PeldetiaTheme.colors
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(palette.blush)
            .padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White)
        }
        // The label is taupe only when the disc is taupe (the not-yours case). Every other pill,
        // including the confirm-coloured one, gets berry text.
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp),
            color = if (color == palette.taupe) palette.taupe else palette.berry,
            style = sansStyle(11.sp, FontWeight.SemiBold, spacing = 1.4.sp),
        )
    }
}

/**
 * A soft rounded box holding the subtitle line, plus a second location line when whereLine returns
 * one.
 */
@Composable
internal fun StatusPanel(details: FamilyAlertDetails) {
    val palette = PeldetiaTheme.colors
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.blush.copy(alpha = 0.6f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Found details read emphasized; the location line is quieter.
        StatusLine(null, subtitleFor(details), emphasized = details is FamilyAlertDetails.Found)
        // When whereLine returns null, the second line is left out entirely, not shown empty.
        whereLine(details)?.let { (icon, line) -> StatusLine(icon, line, emphasized = false) }
    }
}

/**
 * One status row: a leading icon when one is given, otherwise a small dot, then the text.
 */
@Composable
private fun StatusLine(icon: ImageVector?, text: String, emphasized: Boolean) {
    val palette = PeldetiaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 8 dp dot gets 3 dp of padding on each side, so it spans 14 dp like the icon. That
        // keeps the text lined up whether or not a line has an icon.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.rose)
        } else {
            Box(
                modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(palette.rose),
            )
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp),
            color = if (emphasized) palette.cocoa else palette.taupe,
            style = sansStyle(14.sp, if (emphasized) FontWeight.Medium else FontWeight.Normal, lineHeight = 20.sp),
        )
    }
}

/* `fraction` is the button's weight in the action row. */
@Composable
private fun RowScope.FilledButton(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    description: String,
    fraction: Float,
) {
    val palette = PeldetiaTheme.colors
    // Remembered by description, so the semantics lambda is rebuilt only when the description text
    // changes.
    val descriptionOf = remember<SemanticsPropertyReceiver.() -> Unit>(description) {
        { contentDescription = description }
    }
    // fraction is this button's weight in the row. Next to a QuietButton (weight 1), a fraction of
    // 1.4 gives Call 911 1.4/2.4, about 58% of the width left after the 10 dp gap. Alone in the
    // row, it takes the full width. Merging descendants with an explicit contentDescription makes
    // a screen reader announce one element with the description instead of the inner label.
    Row(
        modifier = Modifier
            .weight(fraction)
            .heightIn(min = 52.dp)
            .shadow(
                6.dp,
                CircleShape,
                ambientColor = palette.berry.copy(alpha = 0.25f),
                spotColor = palette.berry.copy(alpha = 0.30f),
            )
            .clip(CircleShape)
            // A lighter top stop so the primary reads confident and tactile.
            .background(Brush.verticalGradient(listOf(BERRY_LIGHT, palette.berry)))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true, properties = descriptionOf),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // OK passes no icon, so its label is centred on its own.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp).size(18.dp),
                tint = palette.onBerry,
            )
        }
        Text(label, color = palette.onBerry, style = sansStyle(16.sp, FontWeight.SemiBold))
    }
}

/**
 * The outlined secondary action, with a fixed weight of 1. Like FilledButton, it merges its
 * contents under a single spoken description.
 */
@Composable
private fun RowScope.QuietButton(label: String, icon: ImageVector?, onClick: () -> Unit, description: String) {
    val palette = PeldetiaTheme.colors
    // Remembered by description, for the same reason as in FilledButton.
    val descriptionOf = remember<SemanticsPropertyReceiver.() -> Unit>(description) {
        { contentDescription = description }
    }
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .border(1.dp, palette.blushDeep, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true, properties = descriptionOf),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp).size(16.dp),
                tint = palette.berry,
            )
        }
        Text(label, color = palette.berry, style = sansStyle(15.sp, FontWeight.SemiBold))
    }
}

/** A text style in the app's sans family. */
private fun sansStyle(
    size: TextUnit,
    weight: FontWeight,
    lineHeight: TextUnit = TextUnit.Unspecified,
    spacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(
    fontFamily = PeldetiaFonts.sans,
    fontWeight = weight,
    fontSize = size,
    lineHeight = lineHeight,
    letterSpacing = spacing,
)

/**
 * Checks run in order. A marked-safe status wins even if the view also reports it is over. A null
 * view skips both checks and falls through to a needs-help title, worded around who when it is
 * known.
 */
private fun titleFor(who: String?, view: FamilyEmergencyView?): String = when {
    view?.status == MARKED_SAFE -> if (who != null) "$who is safe now" else "They marked themselves safe"
    view?.isOver() == true -> if (who != null) "$who's emergency has ended" else "Their emergency has ended"
    who != null -> "$who needs help"
    else -> "Someone in your circle needs help"
}

/** The line under the title: incident · time once details are found, otherwise a status. */
private fun subtitleFor(details: FamilyAlertDetails): String = when (details) {
    // These three fixed messages cover every state that has no emergency view to describe.
    FamilyAlertDetails.Loading -> "Getting the details…"
    FamilyAlertDetails.Unavailable -> "Couldn't load the details right now."
    FamilyAlertDetails.NotYours -> "This emergency isn't available to you any more."
    is FamilyAlertDetails.Found -> {
        val view = details.view
        // If the view has a time and is still live, this appends " · since 9:41 PM"; if it is
        // over, it appends " · started 9:41 PM". A null time gives an empty string, so only the
        // incident label shows.
        val time = view.triggeredAt?.let { " · ${if (view.isOver()) "started" else "since"} ${formatTime(it)}" }.orEmpty()
        incidentLabel(view.incidentType) + time
    }
}

/** The location line beneath the status: a pin and whether a location is shared. Null hides it
 *  (details not found, or the emergency is over). */
private fun whereLine(details: FamilyAlertDetails): Pair<ImageVector, String>? {
    // Any state other than Found returns null here, which hides the location line.
    val view = (details as? FamilyAlertDetails.Found)?.view ?: return null
    // A finished emergency shows no location line, even if a location was shared.
    if (view.isOver()) return null
    // The pin icon shows in both cases; only the wording tells whether a location is shared.
    return PeldetiaIcons.location to if (view.location != null) "Their location is shared" else "No location shared yet"
}

/**
 * Example: "CAR_CRASH" becomes "car crash" and then "Car crash". A blank input, or one made only
 * of underscores (which become spaces), falls back to "Emergency".
 */
private fun incidentLabel(raw: String): String {
    val words = raw.lowercase(Locale.getDefault()).split('_').joinToString(" ")
    return words.replaceFirstChar { it.titlecase(Locale.getDefault()) }.ifBlank { "Emergency" }
}

/**
 * The date is checked in the device's default zone. LocalDate.now() uses that same zone, so
 * "today" is judged consistently.
 */
private fun formatTime(epochMillis: Long): String {
    val zone = ZoneId.systemDefault()
    val dateTime = Instant.ofEpochMilli(epochMillis).atZone(zone)
    // A time from today reads like "9:41 PM". An earlier day adds the short month and day, as in
    // "Mar 3, 9:41 PM".
    val pattern = if (dateTime.toLocalDate() == LocalDate.now()) "h:mm a" else "MMM d, h:mm a"
    return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(dateTime)
}

/**
 * Compared against the view's status in titleFor to pick the "safe now" wording.
 */
private const val MARKED_SAFE = "USER_MARKED_SAFE"

/** Top stop of the filled button's gradient. */
private val BERRY_LIGHT = Color(0xFF9A4552)
