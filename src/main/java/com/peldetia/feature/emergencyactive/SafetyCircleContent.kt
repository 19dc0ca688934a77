/*
 * Fills a sheet card with the safety circle section. The delivery-status list it shows is fixed
 * when the instance is built.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Sheet card content showing the safety circle delivery status. */
internal class SafetyCircleContent(private val safetyCircleDeliveryStatus: List<MemberDeliveryStatus>) :
    Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the masked flags equal 16 and the composer is skipping, the body is skipped and the
        // previous section stays on screen.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1072955676, changed, -1,
                    "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:567)",
                )
            }
            // Unlike the station list, no State is read here. Updated statuses therefore appear
            // only when the caller constructs a new instance with the new list.
            SafetyCircleSection(safetyCircleDeliveryStatus, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
