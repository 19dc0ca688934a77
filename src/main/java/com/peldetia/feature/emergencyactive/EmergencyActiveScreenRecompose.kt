/*
 * Holds every argument of one EmergencyActiveScreen call and replays that call when invoked with a
 * composer. The arguments include the modifier and the four change-flag ints. It implements
 * Function2, so it can be passed on as a plain (Composer?, Int?) -> Unit block. The captured
 * values are fixed at construction, while the StateFlows among them still expose their latest data
 * when the screen reads them.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.uistate.EmergencyController
import kotlinx.coroutines.flow.StateFlow

/** Re-invokes EmergencyActiveScreen with its captured arguments when the screen recomposes. */
internal class EmergencyActiveScreenRecompose(
    private val controller: EmergencyController,
    private val items: List<ProtectionItemState>,
    private val stateFlow: StateFlow<List<ProtectionItemState>>,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val secondaryFlow: StateFlow<List<ContactEntity>>,
    private val expanded: Boolean,
    private val onToggle: () -> Unit,
    private val onChooseKind: (IncidentType) -> Unit,
    private val onCallService: (String) -> Unit,
    private val nearbyServices: StateFlow<List<EmergencyServiceLookupResult>>,
    private val alertStates: StateFlow<Map<String, NearbyAlertState>>,
    private val onTextService: (String) -> Unit,
    private val userPoint: StateFlow<MapPoint?>,
    private val safetyCircle: StateFlow<List<MemberDeliveryStatus>>,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val presentation: StateFlow<EmergencyPresentation>,
    private val onOpenMap: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, force: Int?) {
        // Passes the captured values back in the order the screen declares them, with the supplied
        // composer placed just before the flag ints. changed is ORed with 1, so a stored 0 arrives
        // as 1 and a stored 4 as 5, while changed1, changed2 and changed3 pass through unchanged.
        EmergencyActiveScreen(
            controller, items, stateFlow, onPrimary, onSecondary, secondaryFlow, expanded, onToggle, onChooseKind,
            onCallService, nearbyServices, alertStates, onTextService, userPoint, safetyCircle, onDismiss, onRetry,
            presentation, onOpenMap, onOpenSettings, modifier, composer, changed or 1, changed1, changed2, changed3,
        )
    }
}
