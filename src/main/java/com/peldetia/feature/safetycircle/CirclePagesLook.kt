/*
 * Safety-circle screens are built from these pieces: a cream backdrop, a room hero, elevated cards
 * holding icon rows split by inset dividers, section headers, tags and avatars. Most of them wrap
 * shared design-system components with fixed sizes, colours and type. A few accept a parameter
 * they never pass on. The phone helpers are pure functions. normalizePhNumber produces the stored
 * form, displayNumber groups that form for display, and numberKey reduces any stored form to bare
 * local digits for comparison.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaCapsLabel
import com.peldetia.designsystem.components.PeldetiaIconDisc
import com.peldetia.designsystem.components.PeldetiaPersonAvatar
import com.peldetia.designsystem.components.PeldetiaRoomHero
import com.peldetia.designsystem.components.peldetiaPersonTint
import com.peldetia.designsystem.components.peldetiaTileShape

// ---------------------------------------------------------------------------
// Room building blocks over the shared `com.peldetia.designsystem.components.*`
// primitives.
// ---------------------------------------------------------------------------

/** Cream page backdrop. */
@Composable
internal fun CirclePageBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
    Box(modifier.background(PeldetiaTheme.colors.cream), content = content)

/**
 * The room hero — shared [PeldetiaRoomHero]: the caps eyebrow → a Bold heading → an optional
 * muted supporting line.
 */
@Composable
internal fun CircleRoomHero(
    eyebrow: String,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    height: Dp = 210.dp,
    titleSize: TextUnit = 24.sp,
    onBack: (() -> Unit)? = null,
) = PeldetiaRoomHero(modifier = modifier, height = height, true, onBack = onBack) {
    Text(
        eyebrow,
        color = PeldetiaTheme.colors.taupe,
        style = PeldetiaTypography.chatStatus.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp),
    )
    // Line height scales with the title size, so the default 24sp gives 28.8sp. The heading
    // semantics let screen-reader users jump straight to the title.
    Text(
        title,
        color = PeldetiaTheme.colors.cocoaInk,
        style = PeldetiaTypography.settingsRow.copy(
            fontSize = titleSize,
            fontWeight = FontWeight.Bold,
            lineHeight = titleSize * 1.2f,
        ),
        modifier = Modifier
            .padding(top = 10.dp)
            .semantics { heading() },
    )
    // A null subtitle emits nothing, so no 10dp gap is left below the title. An empty string still
    // renders a padded blank line.
    if (subtitle != null) {
        Text(
            subtitle,
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * This is the circle page's hero: 232dp tall instead of the default 210dp, with a default eyebrow,
 * while titleSize stays at 24sp.
 */
@Composable
internal fun CircleTitle(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    eyebrow: String = "YOUR SAFETY CIRCLE",
) = CircleRoomHero(
    eyebrow = eyebrow,
    title = title,
    subtitle = subtitle,
    modifier = modifier,
    height = 232.dp,
    onBack = onBack,
)

/**
 * The room surface card — a full-width elevated tile on the surface colour with a hairline
 * edge. [containerColor] is not used.
 */
@Composable
internal fun RefCard(
    modifier: Modifier = Modifier,
    @Suppress("UNUSED_PARAMETER") containerColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape drives the shadow, the clip and the border, so all three follow the same outline.
    // Clipping before the background keeps the fill inside the rounded corners.
    val shape: Shape = peldetiaTileShape
    Column(
        modifier
            .fillMaxWidth()
            .peldetiaElevation(2.dp, shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape),
        content = content,
    )
}

/**
 * The tonal icon room badge — shared [PeldetiaIconDisc]. The [disc] colour is not passed on.
 */
@Composable
internal fun RefIconDisc(
    icon: ImageVector,
    size: Dp = 44.dp,
    @Suppress("UNUSED_PARAMETER") disc: Color = PeldetiaTheme.colors.blush,
) = PeldetiaIconDisc(icon = icon, size = size, iconSize = size * 0.48f)

/**
 * The padded line row: an icon disc, a 16sp SemiBold title, optional [extraContent] under
 * the title, an optional 3dp-top taupe body line, then [trailing] or, for clickable rows,
 * a chevron.
 */
@Composable
internal fun RefRow(
    icon: ImageVector,
    title: String,
    meta: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    iconColor: Color = PeldetiaTheme.colors.blush,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    extraContent: (@Composable ColumnScope.() -> Unit)? = null,
) = Row(
    modifier
        .fillMaxWidth()
        .heightIn(min = 72.dp)
        .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
        .semantics(mergeDescendants = true) {
            // mergeDescendants makes the whole row one accessibility node. Its description joins
            // title and meta, so "Mum" plus "Home" reads "Mum. Home", and a null meta leaves just
            // the title.
            contentDescription = listOfNotNull(title, meta).joinToString(". ")
        }
        .padding(start = 16.dp, top = 16.dp, end = 14.dp, bottom = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // iconColor only reaches RefIconDisc's ignored disc parameter, so every row draws the same
    // disc whatever colour is given.
    RefIconDisc(icon, disc = iconColor)
    // The 16dp row padding plus the default 44dp disc plus this column's 14dp start padding puts
    // the title at 74dp. That matches RefDivider's default indent, so dividers line up with the
    // text.
    Column(
        Modifier
            .weight(1f)
            .padding(start = 14.dp, end = 8.dp),
    ) {
        Text(
            title,
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
        )
        // Extra content sits between the title and the meta line, inside the weighted column, so
        // it shares the width left after the disc and the trailing slot.
        extraContent?.invoke(this)
        if (meta != null) {
            Text(
                meta,
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
    // A trailing slot always replaces the chevron. A row with no onClick and no trailing shows
    // nothing at its end.
    if (trailing != null) {
        trailing()
    } else if (onClick != null) {
        // The chevron is decorative, with no description, since the merged row description already
        // speaks for the row.
        Icon(
            PeldetiaLineIcons.chevron,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PeldetiaTheme.colors.taupe,
        )
    }
}

/** A hairline row divider, inset from the start by [startIndent]. */
@Composable
internal fun RefDivider(startIndent: Dp = 74.dp) = Box(
    Modifier
        .fillMaxWidth()
        .padding(start = startIndent, end = 16.dp)
        .height(1.dp)
        .background(PeldetiaTheme.colors.shellEdge),
)

/** The section header — shared [PeldetiaCapsLabel] passthrough; [icon] is not drawn. */
@Composable
internal fun RefSectionHeader(
    @Suppress("UNUSED_PARAMETER") icon: ImageVector?,
    text: String,
    caption: String? = null,
    modifier: Modifier = Modifier,
) = PeldetiaCapsLabel(text, modifier.padding(top = 10.dp), caption)

/** The tonal status tag. */
@Composable
internal fun RefTag(text: String, color: Color, modifier: Modifier = Modifier) = Text(
    text,
    modifier = modifier
        .clip(PeldetiaShapes.pill)
        .background(color.copy(alpha = 0.12f))
        .padding(horizontal = 10.dp, vertical = 3.dp),
    color = color,
    style = PeldetiaTypography.chatStatus.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
)

/** The monogram avatar — shared [PeldetiaPersonAvatar]. */
@Composable
internal fun PersonAvatar(name: String, color: Color, size: Dp = 50.dp, modifier: Modifier = Modifier) =
    PeldetiaPersonAvatar(name = name, color = color, size = size, modifier = modifier)

/** A stable per-person monogram tint — shared [peldetiaPersonTint]. */
internal fun personTint(index: Int): Color = peldetiaPersonTint(index)

// ---------------------------------------------------------------------------
// Number formatting helpers
// ---------------------------------------------------------------------------

internal const val MAX_FAMILY_CONTACTS = 5

/**
 * Normalize to `+63 <local digits>`, or `+<digits>` for another country code; null if it
 * isn't a number.
 */
internal fun normalizePhNumber(raw: String): String? {
    // The trimmed text is kept for the leading "+" checks. The digits drop spaces, dashes,
    // brackets and any other non-digit characters.
    val trimmed = raw.trim()
    val digits = trimmed.filter(Char::isDigit)
    // Anything under seven digits is rejected whatever its format, e.g. "12345".
    if (digits.length < 7) return null
    // Numbers with another country code become "+" plus all digits with no spacing, e.g. "+44 20
    // 1234 5678" gives "+442012345678". More than 15 digits gives null.
    if (trimmed.startsWith("+") && !trimmed.startsWith("+63")) {
        return if (digits.length <= 15) "+$digits" else null
    }
    var n = digits
    when {
        // With "+63" the country code is always stripped. Without the plus, a leading 63 is
        // stripped only when there are exactly 12 digits (63 plus ten local), so a shorter local
        // number starting with 63 stays intact.
        trimmed.startsWith("+63") -> n = n.removePrefix("63")
        n.startsWith("63") && n.length == 12 -> n = n.removePrefix("63")
    }
    // removePrefix drops at most one leading trunk zero, so "0917 123 4567" becomes "9171234567".
    n = n.removePrefix("0")
    return when {
        // Numbers starting with 9 must have exactly ten digits, giving "+63 9171234567"; nine or
        // eleven digits gives null. Other numbers pass only at 7 to 9 digits, so ten or more
        // digits not starting with 9 fail.
        n.startsWith("9") -> if (n.length == 10) "+63 $n" else null
        n.length in 7..9 -> "+63 $n"
        else -> null
    }
}

/**
 * Blank or null input gets a fixed placeholder rather than an empty line.
 */
internal fun displayNumber(stored: String?): String {
    if (stored.isNullOrBlank()) return "No number saved"
    val digits = stored.filter(Char::isDigit)
    // Only +63 values with 12 digits, the ten-digit mobile form from normalizePhNumber, are
    // grouped 3-3-4, so "+63 9171234567" shows "+63 917 123 4567". Shorter +63 numbers and other
    // countries show exactly as stored.
    return if (stored.trim().startsWith("+63") && digits.length == 12) {
        val local = digits.removePrefix("63")
        "+63 ${local.substring(0, 3)} ${local.substring(3, 6)} ${local.substring(6)}"
    } else {
        stored
    }
}

/**
 * Both prefixes are removed at most once and regardless of length, so "+63 9171234567" and
 * "09171234567" both give "9171234567". Null gives an empty key.
 */
internal fun numberKey(stored: String?): String =
    (stored ?: "").filter(Char::isDigit).removePrefix("63").removePrefix("0")
