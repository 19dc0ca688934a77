/*
 * Draws the open home menu as a right-aligned stack: a notch, then a fixed-width rounded card of
 * rows. The only state it changes is the caller's menuOpen, which every row sets to false before
 * calling its navigation callback. peldetiaPlusActive only reaches menuLook, where it helps pick each
 * row's icon and subtitle.
 */
package com.peldetia.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.peldetiaElevation

// The animated dropdown sheet of HomeMenu: the Safety Circle row, then the
// other destinations. Each row closes the menu before navigating.
@Composable
internal fun AnimatedVisibilityScope.HomeMenuDropdown(
    onNavigateToSafetyCircle: () -> Unit,
    otherDestinations: List<NavigableDestination>,
    menuOpen: MutableState<Boolean>,
    peldetiaPlusActive: Boolean,
    onNavigateToRoute: (String) -> Unit,
) {
    // End alignment lines up the notch and the card on their right edges, so the card grows
    // leftward from that edge.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // The end inset is half of PeldetiaSpacing.minTouchTarget less 9.dp; if minTouchTarget were
        // 48.dp, that would be 24 - 9 = 15.dp from the right edge.
        MenuNotch(
            modifier =
                Modifier.padding(
                    end = PeldetiaSpacing.minTouchTarget / 2 - 9.dp,
                ),
        )
        // Modifiers apply in order: the clip comes before the background, so the fill keeps the
        // 24.dp corners, and the padding comes last, so it only insets the rows. The 276.dp width
        // is fixed whatever the row labels are.
        Column(
            modifier =
                Modifier
                    .offset(y = (-1).dp) // pull up 1dp to overlap the notch
                    .width(276.dp)
                    .peldetiaElevation(10.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .background(PeldetiaTheme.colors.shell)
                    .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(24.dp))
                    .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Safety Circle first, then the rest.
            MenuRow(
                icon = PeldetiaIcons.circle,
                label = "Safety Circle",
                sub = "Your people and check-ins",
                onClick = {
                    menuOpen.value = false
                    onNavigateToSafetyCircle()
                },
            )
            // Each destination gets a 1.dp divider before it, so a divider always sits between two
            // rows; an empty list leaves only the Safety Circle row.
            for (dest in otherDestinations) {
                Box(
                    modifier =
                        Modifier
                            .padding(horizontal = 18.dp)
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(PeldetiaTheme.colors.shellEdge),
                )
                // The look is chosen by the title, not the route, so two destinations with the
                // same title get the same icon and subtitle.
                val (icon, sub) = menuLook(dest.title, peldetiaPlusActive)
                // Each click lambda captures the dest of its own loop pass, so each row navigates
                // with its own route.
                MenuRow(
                    icon = icon,
                    label = dest.title,
                    sub = sub,
                    onClick = {
                        menuOpen.value = false
                        onNavigateToRoute(dest.route)
                    },
                )
            }
        }
    }
}
