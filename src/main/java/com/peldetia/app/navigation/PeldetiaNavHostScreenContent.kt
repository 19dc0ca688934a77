/*
 * Wraps one navigation destination's screen in a full-size box painted with the theme surface
 * color, and gives it exactly one entrance visual. A shared-bounds morph keyed by morphFrom wins
 * if morphWhen was true at first composition. Otherwise the screen gets the SOS circle reveal, or
 * no modifier at all. When the morph key equals PeldetiaSharedOrigin.current, the screen also clears
 * that origin as it leaves composition. PeldetiaNavTransitions reads that origin to decide whether
 * Home and Safety Circle transitions count as a morph.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.navigation.NavBackStackEntry

import com.peldetia.designsystem.components.PeldetiaSharedOrigin
import com.peldetia.designsystem.components.peldetiaCircleReveal
import com.peldetia.designsystem.components.peldetiaSharedBounds

/**
 * Screen body of a nav destination: a full-size, surface-colored box that either morphs
 * from a shared element, reveals from the SOS button, or shows plainly.
 */
internal class PeldetiaNavHostScreenContent(
    private val morphFrom: String?,
    private val revealFromSos: Boolean,
    private val morphWhen: () -> Boolean,
    private val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
    private val animatedScope: AnimatedContentScope,
    private val entry: NavBackStackEntry,
) {
    @Composable
    operator fun invoke() {
        // Decided once when the screen enters, so the morph doesn't toggle mid-transition.
        val isMorphVisual = morphFrom != null && remember { morphWhen() }
        if (isMorphVisual && morphFrom != null && morphFrom == PeldetiaSharedOrigin.current) {
            // Keyed on Unit, so the cleanup is registered once while this branch stays composed
            // and runs when the screen leaves. SharedOriginReset rechecks at dispose time, so an
            // origin set in the meantime for a different destination is left in place.
            DisposableEffect(Unit) { SharedOriginReset(morphFrom) }
        }
        // This repeats the null check so that morphFrom is non-null where it is used as the key.
        // The morph takes priority over revealFromSos when both apply.
        val morphMod = if (isMorphVisual && morphFrom != null) {
            Modifier.peldetiaSharedBounds(
                key = morphFrom,
                shape = RectangleShape,
            )
        } else if (revealFromSos) {
            Modifier.peldetiaCircleReveal()
        } else {
            Modifier
        }
        val screenBg = MaterialTheme.colorScheme.surface
        // The background comes after morphMod, so the surface color is painted inside the bounds
        // that the morph or reveal modifier sets up.
        Box(Modifier.fillMaxSize().then(morphMod).background(screenBg)) {
            content(animatedScope, entry)
        }
    }
}
