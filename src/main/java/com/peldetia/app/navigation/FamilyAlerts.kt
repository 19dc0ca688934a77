/*
 * The family alert popup shown over Home: one card per alert, each loading its emergency view and
 * refreshing it until the emergency is over, with a map link to the shared spot.
 */
package com.peldetia.app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.peldetia.core.backend.family.FamilyEmergencyNotAvailableException
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.data.family.FamilyEmergencyLocation
import com.peldetia.core.notifications.FamilyAlert
import com.peldetia.feature.family.FamilyAlertCardState
import com.peldetia.feature.family.FamilyAlertDetails
import com.peldetia.feature.family.FamilyAlertPopup
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// How often the family alert popup reloads the emergency details.
private const val FAMILY_ALERT_REFRESH_MILLIS = 30_000L

// The family alert popup, one card per alert.
@Composable
internal fun FamilyAlerts(
    alerts: List<FamilyAlert>,
    repository: FamilyEmergencyViewRepository?,
    onDismiss: (eventId: String) -> Unit,
    onCall911: () -> Unit,
) {
    // The context is captured here so the map callback below can start an activity from outside
    // composition.
    val context = LocalContext.current
    // Retry count per event id; bumping it reloads that alert's details.
    val retryCounts = remember { mutableStateMapOf<String, Int>() }
    val cards =
        alerts.map { alert ->
            key(alert.eventId) {
                val details by
                    rememberFamilyAlertDetails(alert.eventId, repository, retryCounts[alert.eventId] ?: 0)
                FamilyAlertCardState(alert.eventId, alert.ownerName, details)
            }
        }
    // The retry callback bumps that event's count. Tapping retry on "e1" twice moves it 0→1→2, and
    // each new value restarts only that alert's loading. Because retryCounts is a snapshot state
    // map, the bump triggers the recomposition that passes the new attempt.
    FamilyAlertPopup(
        cards,
        onDismiss,
        { eventId -> retryCounts[eventId] = (retryCounts[eventId] ?: 0) + 1 },
        { spot -> openOnMap(context, spot) },
        onCall911,
    )
}

/**
 * Loads one alert's emergency view and reloads it every FAMILY_ALERT_REFRESH_MILLIS until the
 * emergency is over or the view isn't this user's. produceState keeps its state across key
 * changes, so a retry with a new attempt starts from the value already shown. That is why a Found
 * value isn't replaced by Loading. A null repository gives Unavailable without any loading step.
 */
@Composable
private fun rememberFamilyAlertDetails(
    eventId: String,
    repository: FamilyEmergencyViewRepository?,
    attempt: Int,
): State<FamilyAlertDetails> =
    produceState<FamilyAlertDetails>(FamilyAlertDetails.Loading, repository, attempt) {
        if (repository == null) {
            value = FamilyAlertDetails.Unavailable
            return@produceState
        }
        // Don't unload on a refresh.
        if (value !is FamilyAlertDetails.Found) value = FamilyAlertDetails.Loading
        // Example: the first load fails, giving Unavailable, and is retried 30 seconds later. A
        // later success gives Found, and a failure after that keeps the earlier Found value.
        // NotYours ends the loop at once.
        while (true) {
            value =
                try {
                    FamilyAlertDetails.Found(repository.getFamilyEmergencyView(eventId))
                } catch (_: FamilyEmergencyNotAvailableException) {
                    // Not available to this user - no re-asks.
                    value = FamilyAlertDetails.NotYours
                    return@produceState
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation, from leaving composition or from a new
                    // attempt, stops the loop instead of being caught by the generic handler and
                    // turned into Unavailable.
                    throw cancelled
                } catch (_: Exception) {
                    // A failed refresh never hides details the user already sees; only a card that
                    // has never loaded falls back to Unavailable.
                    if (value is FamilyAlertDetails.Found) value else FamilyAlertDetails.Unavailable
                }
            // Stop refreshing once the emergency is over.
            if ((value as? FamilyAlertDetails.Found)?.view?.isOver() == true) return@produceState
            delay(FAMILY_ALERT_REFRESH_MILLIS)
        }
    }

/**
 * Example: latitude 1.5 and longitude 2.5 give "geo:1.5,2.5?q=1.5,2.5", where the q part asks the
 * map app to mark that point. FLAG_ACTIVITY_NEW_TASK lets this start from a context that isn't an
 * Activity. runCatching drops the ActivityNotFoundException thrown when no app handles geo URIs,
 * so the tap then does nothing.
 */
private fun openOnMap(
    context: Context,
    spot: FamilyEmergencyLocation,
) {
    val uri =
        Uri.parse(
            "geo:${spot.latitude},${spot.longitude}" +
                "?q=${spot.latitude},${spot.longitude}",
        )
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
