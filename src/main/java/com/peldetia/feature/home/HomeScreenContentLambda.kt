/*
 * Stores every argument of one homeScreenContent call as a Function2 over a Composer and an Int,
 * and replays that call when invoked. All captured values are private vals fixed at construction,
 * so each invocation passes the same values. The only inputs that can differ between calls are the
 * composer and the Int, which becomes changedInvalidate. The two StateFlows are handed over as
 * flows, so the called code can still read their current values.
 */
package com.peldetia.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalTime
import kotlinx.coroutines.flow.StateFlow

/**
 * The changed, changed1, changed2 and default fields are handed on exactly as received; nothing
 * here reads or adjusts them.
 */
internal class HomeScreenContentLambda(
    private val destinations: List<NavigableDestination>,
    private val onNavigateToSafetyCircle: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onNavigateToRoute: (String) -> Unit,
    private val alertsFlow: StateFlow<List<AlertUi>?>,
    private val locationFlow: StateFlow<LocationSnapshot?>,
    private val modifier: Modifier,
    private val title: String,
    private val onSos: () -> Unit,
    private val onCheckIn: () -> Unit,
    private val onAddContact: () -> Unit,
    private val onRequestPermission: () -> Unit,
    private val time: LocalTime,
    private val showBanner: Boolean,
    private val sheetContent: @Composable ((ColumnScope.() -> Unit) -> Unit),
    private val badgeCount: Int?,
    private val isOnline: Boolean?,
    private val onDismiss: () -> Unit,
    private val hasPlus: Boolean,
    private val onRefresh: () -> Unit,
    private val isLoading: Boolean,
    private val onBack: () -> Unit,
    private val onClose: () -> Unit,
    private val onNavigateToDetail: (Int) -> Unit,
    private val subtitle: String,
    private val onSelect: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val default: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The composer is nullable to match the Function2 type, and is passed on as given.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // Each argument is passed by name, so the order of the fields does not matter, but every
        // parameter homeScreenContent needs must have a field here.
        homeScreenContent(
            destinations = destinations,
            onNavigateToSafetyCircle = onNavigateToSafetyCircle,
            onOpenProfile = onOpenProfile,
            onOpenSettings = onOpenSettings,
            onNavigateToRoute = onNavigateToRoute,
            alertsFlow = alertsFlow,
            locationFlow = locationFlow,
            modifier = modifier,
            title = title,
            onSos = onSos,
            onCheckIn = onCheckIn,
            onAddContact = onAddContact,
            onRequestPermission = onRequestPermission,
            time = time,
            showBanner = showBanner,
            sheetContent = sheetContent,
            badgeCount = badgeCount,
            isOnline = isOnline,
            onDismiss = onDismiss,
            hasPlus = hasPlus,
            onRefresh = onRefresh,
            isLoading = isLoading,
            onBack = onBack,
            onClose = onClose,
            onNavigateToDetail = onNavigateToDetail,
            subtitle = subtitle,
            onSelect = onSelect,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            default = default,
            composer = composer,
            changedInvalidate = force,
        )
    }
}
