/*
 * Renders one alert of a stack as an AlertSheet, giving its one-based position and wrapping the
 * dismiss and retry callbacks so they report that alert's event id.
 */
package com.peldetia.feature.family

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.peldetia.core.data.family.FamilyEmergencyLocation

/** Content for one alert in the stack: shows its "{i} of {n}" position among [alerts] and binds
 * the dismiss and retry callbacks to the alert's event id. */
internal class AlertContentLambda(
    private val alerts: List<FamilyAlertCardState>,
    private val onDismiss: (String) -> Unit,
    private val onRetry: (String) -> Unit,
    private val onOpenMap: (FamilyEmergencyLocation) -> Unit,
    private val onCall911: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, state: FamilyAlertCardState) {
        // An event id missing from alerts gives -1, which is clamped to 0, and an id at index 2
        // shows as position 3.
        val idx = alerts.indexOfFirst { it.eventId == state.eventId }.coerceAtLeast(0)
        // Count is at least 1, so an empty list still reads as 1 of 1.
        AlertSheet(
            state = state,
            position = idx + 1,
            count = alerts.size.coerceAtLeast(1),
            onClear = { onDismiss(state.eventId) },
            onRetry = { onRetry(state.eventId) },
            onOpenMap = onOpenMap,
            onCall911 = onCall911,
        )
    }
}
