/*
 * Looks up the user's circle and shows it on the circle screen, or one line of text while the
 * lookup runs, after it fails, or when there is no circle.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.peldetia.app.CheckInReminder
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.safetycircle.SafetyCircleScreen

// Looks up the user's circle and shows it, or a message while loading, on failure or when there is none.
@Composable
internal fun CircleLookup(
    repository: SafetyCircleRepository?,
    userId: String?,
    lookUp: suspend (SafetyCircleRepository, String) -> String?,
    onBack: () -> Unit,
    onSos: () -> Unit,
    morphFrom: String? = null,
    settings: PeldetiaSettings? = null,
    onTab: ((PeldetiaTab) -> Unit)? = null,
    onOpenPeldetiaPlus: () -> Unit = {},
    myName: String? = null,
) {
    // settings is optional. Without it the reminder hours read as 0 and the safe message as null,
    // and the change callbacks store nothing, although CheckInReminder.schedule is still called
    // with the chosen hours.
    val context = LocalContext.current
    val checkInHours = settings?.checkInReminderHours?.collectAsState()?.value ?: 0
    val safeMessage = settings?.safeMessage?.collectAsState()?.value

    // result stays null until the lookup finishes, and the when below reads that as loading. A
    // missing repository or user id counts as a success with no circle. Any thrown error is kept
    // as a failure instead of escaping the composable. produceState keeps its state object across
    // key changes, so a new repository or user id leaves the previous result showing until the new
    // lookup assigns.
    val result by produceState<Result<String?>?>(
        initialValue = null,
        repository,
        userId,
    ) {
        if (repository == null || userId == null) {
            value = Result.success(null)
            return@produceState
        }
        value = try {
            Result.success(lookUp(repository, userId))
        } catch (failure: Throwable) {
            Result.failure(failure)
        }
    }
    // Example of the branches below: success("c1") with both inputs present shows the circle
    // screen; success(null) shows the no-circle text; a failure shows the connection text; null
    // shows loading. When the repository or user id is null, the result is success(null), so those
    // users see the no-circle text.
    val circleId = result?.getOrNull()
    when {
        // The circle they see.
        repository != null && userId != null && circleId != null ->
            SafetyCircleScreen(
                circleId,
                userId,
                repository,
                onBack,
                onSos,
                morphFrom = morphFrom,
                checkInReminderHours = checkInHours,
                onCheckInReminderChange = { hours ->
                    settings?.setCheckInReminderHours(hours)
                    CheckInReminder.schedule(context, hours)
                },
                safeMessage = safeMessage,
                onSafeMessageChange = { message -> settings?.setSafeMessage(message) },
                onTab = onTab,
                onOpenPeldetiaPlus = onOpenPeldetiaPlus,
                userName = myName.orEmpty(),
            )

        // Still loading
        result == null -> CircleMessage("Loading your circle…", onBack)

        // Reached only after a lookup has thrown, since the first branch needs a non-null circle
        // id and the loading branch a null result.
        result?.isFailure == true ->
            CircleMessage("Couldn't load your circle. Check your connection and try again.", onBack)

        else -> CircleMessage("There's no circle here any more.", onBack)
    }
}
