/*
 * Fills a sheet card with the station list, drawing on two Compose State holders: one for the
 * responders and one for the user's map point.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Sheet card content listing the responding stations relative to the user. */
internal class StationListContent(
    private val stationResponders: State<List<ResponderView>>,
    private val userPoint: State<MapPoint?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the masked flags equal 16 and the composer is skipping, the body is skipped and the
        // earlier list stays on screen.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1528819295, changed, -1,
                    "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:511)",
                )
            }
            // Reading both .value properties here subscribes this scope, so a new responder list
            // or user point recomposes this card. A null point is passed on unchanged.
            StationList(stationResponders.value, userPoint.value, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
