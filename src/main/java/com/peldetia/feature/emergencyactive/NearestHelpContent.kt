/*
 * Renders one sheet row for the nearest-help progress. It turns the progress state into its
 * presentation label and uses that label as the row text and in a second string prefixed with
 * "Nearest help: ".
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldetia.core.uistate.toPresentation
import com.peldetia.designsystem.PeldetiaIcons

/** Sheet card content showing the progress of the nearest help. */
internal class NearestHelpContent(private val shown: NearbyShown) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    972675905, changed, -1,
                    "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:559)",
                )
            }
            // shown must be NearbyShown.Progress. Any other variant makes this cast throw
            // ClassCastException, and NearbyAlertContent builds this class only in its Progress
            // branch.
            val label: String = (shown as NearbyShown.Progress).state.toPresentation().label
            // For a label of "En route", the second text argument becomes "Nearest help: En
            // route".
            SheetRow(PeldetiaIcons.emergency, label, null, "Nearest help: $label", 0L, null, null, composer, 0, 116)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
