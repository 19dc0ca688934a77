/*
 * Renders the hero card's content as one berry button offering to open the dialer again. The
 * caller supplies what reopening does.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.HeroCardContent(onReopenDialer: () -> Unit) {
    // Clicking only forwards to onReopenDialer, and the padding sets it apart vertically from
    // surrounding content.
    BerryButton(
        text = "Open dialer",
        subtitle = "911 is ready. You press Call.",
        cta = "Open dialer again",
        onClick = onReopenDialer,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}
