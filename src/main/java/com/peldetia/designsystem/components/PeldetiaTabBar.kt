/*
 * Draws a bottom tab bar as a rounded, shadowed capsule row with four tab items and an empty
 * weighted gap in the middle, plus a circular SOS button aligned to the top center of the outer
 * Box so it overlaps the capsule's top edge. PeldetiaTabBar holds no state of its own. The caller
 * passes the selected tab, each TabItem compares itself with it, and taps go to onSelect for
 * another tab or onReselect for the current one. Only the selected item tags its underline with
 * the "tab-marker" key, so at most one marker carries that key. icon chooses the filled or outline
 * vector for each tab.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaButtonElevation
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * The glass capsule bottom tab bar (Home, Chat, Circle, Profile) with an elevated
 * SOS button that floats above the bar center.
 */
@Composable
fun PeldetiaTabBar(
    selected: PeldetiaTab,
    onSelect: (PeldetiaTab) -> Unit,
    onSos: () -> Unit,
    modifier: Modifier = Modifier,
    /** Fired when the user taps the tab that is already active. */
    onReselect: (() -> Unit)? = null,
) {
    // The same shape is used for elevation, clip and border, so the shadow, fill and outline all
    // share the 28dp corners.
    val barShape = RoundedCornerShape(28.dp)
    // The capsule row is about 92dp tall: 20dp top headroom, 4dp padding on each side of the 56dp
    // minimum items, and 8dp at the bottom. The 80dp SOS button at the top therefore covers the
    // capsule from 20dp down to 80dp.
    Box(
        // The bar shell is a shared element.
        modifier = modifier
            .fillMaxWidth()
            .peldetiaSharedElement(PeldetiaShared.TAB_BAR, RectangleShape),
    ) {
        // Glass capsule sits at the bottom.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                // Headroom so the floating SOS orb has space above the capsule.
                .padding(top = 20.dp)
                .padding(start = 14.dp, end = 14.dp, bottom = 8.dp)
                .peldetiaElevation(elevation = 10.dp, shape = barShape)
                .clip(barShape)
                .background(PeldetiaTheme.colors.shell)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, barShape)
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each TabItem and the Spacer take weight 1, which splits the row into five equal
            // slots and leaves the middle one empty under the orb. For example, a 360dp width
            // minus 28dp side padding gives about 66dp per slot.
            TabItem(PeldetiaTab.Home, selected, onSelect, onReselect)
            TabItem(PeldetiaTab.Chat, selected, onSelect, onReselect)
            // Center gap so the SOS orb has a clear landing spot.
            Spacer(modifier = Modifier.weight(1f))
            TabItem(PeldetiaTab.Circle, selected, onSelect, onReselect)
            TabItem(PeldetiaTab.Profile, selected, onSelect, onReselect)
        }

        // Floating SOS medallion overlapping the top edge of the capsule.
        SosTabButton(
            onSos = onSos,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

/**
 * One weighted column per tab, holding an icon, a label and a small underline, all tinted berry
 * when selected and taupe otherwise.
 */
@Composable
private fun RowScope.TabItem(
    tab: PeldetiaTab,
    selected: PeldetiaTab,
    onSelect: (PeldetiaTab) -> Unit,
    onReselect: (() -> Unit)?,
) {
    val isSelected = tab == selected
    val tint = if (isSelected) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.taupe

    Column(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp)
            .clickable(role = Role.Tab) {
                // Tapping the active tab never calls onSelect. It calls onReselect instead, or
                // does nothing when onReselect is null.
                if (!isSelected) onSelect(tab) else onReselect?.invoke()
            }
            .semantics { this.selected = isSelected },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When reduce motion is enabled, the scale starts at 1 and no spring runs, so the icon
        // stays at full size.
        val reduceMotion = rememberIsReduceMotionEnabled()
        // The Animatable is remembered once per item, so its start value only matters on first
        // composition. A tab that is already selected at that point starts at 0.86 and springs up
        // to 1.
        val scale = remember { Animatable(if (isSelected && !reduceMotion) 0.86f else 1f) }
        // Spring the icon back to full size when this tab becomes selected.
        LaunchedEffect(isSelected) {
            if (isSelected && !reduceMotion) {
                scale.snapTo(0.86f)
                // A damping ratio below 1 lets the icon overshoot past full size before settling.
                scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = Spring.StiffnessMedium))
            }
        }

        // The icon has no description of its own. The label Text in the same clickable column
        // supplies the spoken name.
        Icon(
            imageVector = icon(tab, isSelected),
            contentDescription = null,
            modifier = Modifier
                .size(26.dp)
                .graphicsLayer {
                    // Scaling inside graphicsLayer only changes how the icon is drawn, so the 26dp
                    // slot and the label below it never shift.
                    scaleX = scale.value
                    scaleY = scale.value
                },
            tint = tint,
        )
        Text(
            text = tab.label,
            color = tint,
            style = if (isSelected) {
                // Only the selected label gets the heavier weight, and the base tabLabel style is
                // otherwise unchanged.
                PeldetiaTypography.tabLabel.copy(fontWeight = FontWeight.SemiBold)
            } else {
                PeldetiaTypography.tabLabel
            },
            modifier = Modifier.padding(top = 2.dp),
        )
        // selected indicator — shared element so it glides under the selected tab
        val indicatorModifier = if (isSelected) {
            // The unselected branch returns a plain Modifier, so the "tab-marker" key is never
            // attached to more than one item.
            Modifier.peldetiaSharedElement(PeldetiaShared.TAB_MARKER, CircleShape)
        } else {
            Modifier
        }
        // The 18 by 3dp bar is always laid out, transparent when not selected, so the column
        // height stays the same in both states.
        Box(
            modifier = Modifier
                .padding(top = 3.dp)
                .size(width = 18.dp, height = 3.dp)
                .then(indicatorModifier)
                .clip(CircleShape)
                .background(if (isSelected) PeldetiaTheme.colors.berry else Color.Transparent),
        )
    }
}

/**
 * Stacks three centered circles of 80, 64 and 56dp. The whole 80dp area is clipped round and
 * clickable, so taps on the halo also fire onSos. Merged semantics expose it as one button named
 * "SOS".
 */
@Composable
private fun SosTabButton(
    onSos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val berry = PeldetiaTheme.colors.berry
    Box(
        modifier = modifier
            .size(80.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onSos)
            .semantics(mergeDescendants = true) { contentDescription = "SOS" },
        contentAlignment = Alignment.Center,
    ) {
        // soft halo
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(berry.copy(alpha = 0.14f)),
        )
        // The inner ring's 0.22 alpha layers over the 0.14 halo, so the color deepens toward the
        // orb.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(berry.copy(alpha = 0.22f)),
        )
        // 56dp orb with drop shadow and highlight ring
        Box(
            modifier = Modifier
                .size(56.dp)
                .peldetiaButtonElevation(elevation = 6.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(PeldetiaTheme.colors.rose, berry)))
                .border(
                    width = 2.dp,
                    color = PeldetiaTheme.colors.onBerry.copy(alpha = 0.5f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses onBerry so it reads against the rose-to-berry gradient, with a
            // half-transparent onBerry ring around it.
            Text(
                text = "SOS",
                color = PeldetiaTheme.colors.onBerry,
                style = PeldetiaTypography.label.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * Because this when is used as a value and has no else branch, adding a new PeldetiaTab value stops
 * compilation until it gets a branch here.
 */
private fun icon(tab: PeldetiaTab, selected: Boolean): ImageVector = when (tab) {
    PeldetiaTab.Home -> if (selected) PeldetiaIcons.homeSelected else PeldetiaIcons.home
    PeldetiaTab.Chat -> if (selected) PeldetiaIcons.chatSelected else PeldetiaIcons.chat
    PeldetiaTab.Circle -> if (selected) PeldetiaIcons.circleSelected else PeldetiaIcons.circle
    PeldetiaTab.Profile -> if (selected) PeldetiaIcons.profileSelected else PeldetiaIcons.profile
}
