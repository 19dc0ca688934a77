/*
 * Chooses what the nearby-help area of the sheet shows, based on a NearbyShown value handed in by
 * an AnimatedContent block. Lookup failures map to LookupFailedCard with a reason, and found
 * places map to NearbyHelpCard with the call and text callbacks. A missing location maps to a
 * fixed SheetCard, and progress maps to a SheetCard built around NearestHelpContent. Each branch
 * runs inside its own replace group with a distinct key, so switching variants discards the
 * previous branch's slots instead of reusing them.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.designsystem.components.LookupFailedCard
import com.peldetia.designsystem.components.LookupFailureReason
import kotlin.NoWhenBranchMatchedException

/** Animated content for the nearby-help section, switching on what can be shown. */
internal class NearbyAlertContent(
    private val onCallService: (String) -> Unit,
    private val onTextService: (String) -> Unit,
    private val nearbyServices: State<List<EmergencyServiceLookupResult>>,
    private val alertStates: State<Map<String, NearbyAlertState>>,
) : Function4<AnimatedContentScope, NearbyShown, Composer, Int, Unit> {

    override fun invoke(
        scope: AnimatedContentScope,
        shown: NearbyShown,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -876424112, changed, -1,
                "com.peldetia.feature.emergencyactive.EmergencyActiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EmergencyActiveScreen.kt:545)",
            )
        }
        when {
            // NotFound and NoNumbers are matched by equality and differ only in the failure reason
            // given to the same card.
            shown == NearbyShown.NotFound -> {
                composer.startReplaceGroup(268520978)
                LookupFailedCard(LookupFailureReason.SERVICE_NOT_FOUND, null, composer, 6, 2)
                composer.endReplaceGroup()
            }
            shown == NearbyShown.NoNumbers -> {
                composer.startReplaceGroup(268524885)
                LookupFailedCard(LookupFailureReason.PHONE_NUMBER_MISSING, null, composer, 6, 2)
                composer.endReplaceGroup()
            }
            // The two State values are read only in this branch, so a changed service list or
            // alert map recomposes this content only while places are being shown.
            shown == NearbyShown.Places -> {
                composer.startReplaceGroup(268529017)
                NearbyHelpCard(nearbyServices.value, alertStates.value, onCallService, onTextService, composer, 0)
                composer.endReplaceGroup()
            }
            shown == NearbyShown.NeedsLocation -> {
                composer.startReplaceGroup(268540487)
                SheetCard(null, `ComposableSingletons$EmergencyActiveScreenKt`.lambda_4, composer, 48, 1)
                composer.endReplaceGroup()
            }
            // Progress is matched by type because it carries a state. The cast inside
            // NearestHelpContent relies on being reached only through this branch.
            shown is NearbyShown.Progress -> {
                composer.startReplaceGroup(268553233)
                // Wraps NearestHelpContent for the current shown value in a remembered composable
                // lambda, so SheetCard receives it as its ColumnScope slot.
                SheetCard(
                    null,
                    rememberComposableLambda(972675905, true, NearestHelpContent(shown), composer, 54)
                        as Function3<ColumnScope, Composer, Int, Unit>,
                    composer, 48, 1,
                )
                composer.endReplaceGroup()
            }
            else -> {
                composer.startReplaceGroup(268520000)
                composer.endReplaceGroup()
                // A variant not listed above still opens and closes an empty group before the
                // NoWhenBranchMatchedException is thrown, so the group calls stay paired.
                throw NoWhenBranchMatchedException()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
