/*
 * Tells the user why no nearby service can be offered: a failure-toned StatusCard whose title and
 * message follow from the reason the lookup gave.
 */
package com.peldetia.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Why a nearby-service lookup came back without anything to call. */
enum class LookupFailureReason { SERVICE_NOT_FOUND, PHONE_NUMBER_MISSING }

/** The failure card for [reason]; both cases point the user at their local emergency number. */
@Composable
fun LookupFailedCard(reason: LookupFailureReason, modifier: Modifier = Modifier) {
    when (reason) {
        LookupFailureReason.SERVICE_NOT_FOUND -> StatusCard(
            title = "No services found nearby",
            message = "Call your local emergency number instead.",
            tone = StatusTone.Failure,
            modifier = modifier,
        )
        LookupFailureReason.PHONE_NUMBER_MISSING -> StatusCard(
            title = "No phone number listed",
            message = "The nearest service has no number to call. Call your local emergency number instead.",
            tone = StatusTone.Failure,
            modifier = modifier,
        )
    }
}
