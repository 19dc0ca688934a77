/*
 * Two settings screens built on SettingsScaffold and SettingsCard: a notification page that
 * explains alert categories and hands the real controls to the caller through
 * onOpenSystemSettings, and an activity log that picks one of three bodies from the sign-in flag
 * and the event list. The log's timeline turns each EmergencyEventEntity into a row with a drawn
 * rail dot and a card. The status string sets both the dot colour and the pill text, the incident
 * type string sets the heading, and formatMoment renders the timestamps. No state is held here;
 * everything comes in through parameters.
 */
package com.peldetia.app.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaLightCard
import com.peldetia.designsystem.components.PeldetiaPagePose
import com.peldetia.designsystem.components.PeldetiaStatusPill

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The heading over a page's opening bullets. */
private const val PageIntro = "How this works"

/** What a signed-out user is told on the activity log. */
private val SignedOutSync = listOf(
    "Sign in to keep a log of the emergencies you start.",
    "Each one is kept on this device, under your own account.",
)

/** The activity log before the first emergency. */
private val EmptyStateLines = listOf(
    "No emergencies so far.",
    "Each one you start shows here, with when it began and how it ended.",
)

private const val PrivacyNoteTitle = "Your privacy"

/** A card body: a heading, then one bullet per line, in order. */
@Composable
private fun BulletedBlock(title: String, lines: List<String>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(
            text = title,
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.settingsRow,
        )
        for (line in lines) {
            Text(
                text = "\u2022  $line",
                modifier = Modifier.padding(top = 6.dp),
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }
    }
}

@Composable
fun NotificationSettingsScreen(
    onOpenSystemSettings: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SettingsScaffold(
        title = "Notifications",
        onBack = onBack,
        modifier = modifier,
        pageIcon = PeldetiaIcons.settingsNotifications,
        pagePose = PeldetiaPagePose.Winking,
        subtitle = "What she tells you, and when.",
    ) {
        SettingsCard {
            BulletedBlock(
                PageIntro,
                listOf(
                    "Emergency alerts — noted with you. How each one behaves is also set by Android, within what peldetia allows.",
                    "Companion messages — noted with you. These never interrupt an active emergency.",
                    "All optional — peldetia sends nothing you didn't allow.",
                ),
            )
        }
        Spacer(Modifier.height(18.dp))
        SettingsCard {
            // This row is the screen's only action; the screen itself opens nothing and relies
            // entirely on the supplied callback.
            SettingsActionRow(
                label = "Notification settings",
                detail = "Sounds, importance and which of the above can appear — in Android settings.",
                helpIcon = PeldetiaLineIcons.sliders,
                onClick = onOpenSystemSettings,
            )
        }
    }
}

@Composable
fun ActivityLogScreen(
    events: List<EmergencyEventEntity>,
    signedIn: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SettingsScaffold(
        title = "Activity log",
        onBack = onBack,
        modifier = modifier,
        pageIcon = PeldetiaIcons.settingsActivity,
        subtitle = "Every emergency you've started, and how it ended.",
        signOff = "Small steps, safer tomorrows.",
    ) {
        // Branch order matters: the signed-out check runs first, so a signed-out user sees the
        // sync notice even when the events list is not empty.
        when {
            !signedIn -> SettingsCard { BulletedBlock(PageIntro, SignedOutSync) }
            events.isEmpty() -> SettingsCard {
                BulletedBlock("Nothing here yet", EmptyStateLines)
            }
            else -> ActivityTimeline(events)
        }
        // The privacy card follows whichever of the three bodies was chosen, so it always shows.
        Spacer(Modifier.height(18.dp))
        SettingsCard {
            BulletedBlock(
                PrivacyNoteTitle,
                listOf(
                    "Kept on this device, under your own account.",
                    "You own your data — export or delete it from the PDPA section on Home.",
                    "New events appear here as each emergency runs its course.",
                ),
            )
        }
    }
}

@Composable
private fun ActivityTimeline(events: List<EmergencyEventEntity>) {
    Column {
        // Events are drawn in the order given, with no sorting here. The index is used only to
        // detect the last entry.
        events.forEachIndexed { index, event ->
            val status = event.status.uppercase(Locale.ROOT)
            // Only ACTIVE gets berry; every other status, including unknown values, uses the
            // confirmed colour.
            val statusColor = if (status == "ACTIVE") {
                PeldetiaTheme.colors.berry
            } else {
                PeldetiaTheme.colors.colorStatusConfirmed
            }
            val line = PeldetiaTheme.colors.blushDeep
            val isLast = index == events.lastIndex
            // IntrinsicSize.Min gives the row the height of its tallest child (the card), so the
            // rail Box's fillMaxHeight and the Canvas inside it span the full card height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
            ) {
                Box(
                    modifier = Modifier
                        .width(26.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Canvas(modifier = Modifier.matchParentSize()) {
                        val dotX = size.width / 2f
                        // The dot sits a fixed 30dp from the row top, whatever the card's height.
                        val dotY = 30.dp.toPx()
                        // Dashed connector down to the next entry; the last entry has none.
                        if (!isLast) {
                            // The dash runs from the dot's centre to the row's bottom edge, which
                            // includes the card's 10dp bottom padding.
                            drawLine(
                                color = line,
                                start = Offset(dotX, dotY),
                                end = Offset(dotX, size.height),
                                strokeWidth = 1.5.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(
                                        4.dp.toPx(),
                                        5.dp.toPx(),
                                    ),
                                ),
                            )
                        }
                        // A 7dp white disc is drawn before the 4.5dp coloured dot. This leaves a
                        // 2.5dp white ring and hides the start of the dash under the dot.
                        drawCircle(
                            color = Color.White,
                            radius = 7.dp.toPx(),
                            center = Offset(dotX, dotY),
                        )
                        drawCircle(
                            color = statusColor,
                            radius = 4.5.dp.toPx(),
                            center = Offset(dotX, dotY),
                        )
                    }
                }
                PeldetiaLightCard(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = 8.dp,
                            bottom = if (isLast) 0.dp else 10.dp,
                        ),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = event.incidentType.asIncidentLabel(),
                                style = PeldetiaTypography.label.copy(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                color = PeldetiaTheme.colors.cocoaInk,
                                modifier = Modifier.weight(1f),
                            )
                            // The label is lower-case text with its first character raised, so
                            // "ACTIVE" becomes "still open" and then "Still open", and "ON_HOLD"
                            // becomes "on hold" and then "On hold".
                            PeldetiaStatusPill(
                                text = event.status.asStatusLabel()
                                    .replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) },
                                color = statusColor,
                            )
                        }
                        // A null resolvedAtEpochMillis yields the single Started line. Otherwise
                        // an Ended line follows after a newline.
                        val times = buildString {
                            append("Started ")
                            append(formatMoment(event.createdAtEpochMillis))
                            event.resolvedAtEpochMillis?.let {
                                append("\nEnded ")
                                append(formatMoment(it))
                            }
                        }
                        Text(
                            text = times,
                            style = PeldetiaTypography.chatStatus.copy(
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            ),
                            color = PeldetiaTheme.colors.taupe,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Known types match in any case, and "OTHER" shows as "Emergency". For anything else, only the
 * first character is raised and underscores become spaces, with the remaining case kept as is. So
 * "search_and_rescue" gives "Search and rescue", while "SEARCH_AND_RESCUE" stays "SEARCH AND
 * RESCUE". An empty string stays empty.
 */
private fun String.asIncidentLabel(): String = when (uppercase(Locale.ROOT)) {
    "POLICE" -> "Police"
    "RESCUE" -> "Rescue"
    "FIRE" -> "Fire"
    "MEDICAL" -> "Medical"
    "OTHER" -> "Emergency"
    else ->
        replaceFirstChar { it.uppercase(Locale.ROOT) }
            .replace('_', ' ')
}

/**
 * Both spellings of cancelled give the same label. Unknown statuses are lower-cased with
 * underscores turned into spaces, and the caller raises the first character.
 */
private fun String.asStatusLabel(): String = when (uppercase(Locale.ROOT)) {
    "ACTIVE" -> "still open"
    "RESOLVED" -> "resolved"
    "CANCELLED", "CANCELED" -> "cancelled"
    else -> lowercase(Locale.ROOT).replace('_', ' ')
}

/**
 * A new SimpleDateFormat is built on every call, using the default locale and time zone. The
 * pattern gives the day without a leading zero, a short month name, a four-digit year and a
 * 12-hour time with an AM/PM marker.
 */
private fun formatMoment(epochMillis: Long): String =
    SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(epochMillis))
