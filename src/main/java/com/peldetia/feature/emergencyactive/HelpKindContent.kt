/*
 * Supplies the body of an animated-visibility block that shows the help-kind picker card, passing
 * the caller's selection callback straight through to it.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldetia.core.emergencyengine.IncidentType

/** Animated-visibility content showing the help-kind picker card. */
internal class HelpKindContent(private val onChooseHelpKind: (IncidentType) -> Unit) :
    Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1794449489, changed, -1,
                "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:408)",
            )
        }
        // No skip check comes before this call, so every invocation emits HelpKindCard again,
        // always with the callback captured at construction.
        HelpKindCard(onChooseHelpKind, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
