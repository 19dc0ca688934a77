/*
 * Draws a pulsing dot followed by the presentation label. The label goes to PeldetiaAnimatedSwap
 * together with a shared composable lambda, and the caller provides the surrounding layout.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldetia.designsystem.PeldetiaAnimatedSwap

/** Header content: a pulsing dot next to the animated presentation label. */
internal class EmergencyActiveScreenPulseContent(private val presentationLabel: String) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed equal 2 and the composer is skipping, the whole body is
        // skipped and the dot and label from the last pass stay in place. Any other flag value
        // always runs the body again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1092709930, changed, -1,
                    "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:312)",
                )
            }
            // The dot is emitted before the swap, so it comes first in whatever layout the caller
            // wraps around this content.
            PulseDot(composer, 0)
            PeldetiaAnimatedSwap(
                presentationLabel, null, null, null,
                `ComposableSingletons$EmergencyActiveScreenKt`.lambda_2,
                composer, 24576, 14,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
