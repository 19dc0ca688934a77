/*
 * Normalizes the recorded states and the delivered set with phoneKey once. The private per-contact
 * overload then looks each contact up by the same key form, so raw numbers on both sides are
 * compared after normalization.
 */
package com.peldetia.app.navigation

import com.peldetia.app.phoneKey
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.designsystem.PeldetiaDeliveryState
import com.peldetia.feature.emergencyactive.ChannelDeliveryStatus
import com.peldetia.feature.emergencyactive.MemberDeliveryStatus

/**
 * Maps the per-station delivery record (keyed by normalized phone) onto the
 * Emergency-Active view's per-member list.
 *
 * Each contact gets one text-message line. A contact without a phone number, or without a
 * recorded state, shows as pending.
 *
 * Every [NearbyAlertState] arm is covered explicitly (no `else`) so adding a
 * new state is a compile error here rather than a silent default.
 */
fun List<EmergencyContact>.toDeliveryStatus(
    states: Map<String, NearbyAlertState>,
    delivered: Set<String> = emptySet(),
): List<MemberDeliveryStatus> {
    // If two raw numbers normalize to the same key, mapKeys keeps the later entry's state.
    val byKey = states.mapKeys { (phone, _) -> phoneKey(phone) }
    // Duplicates collapse in the set. It is only consulted for contacts whose state is Sent.
    val confirmed = delivered.mapTo(HashSet()) { phoneKey(it) }
    // Keeps the contacts' order and count, and an empty contact list gives an empty result.
    return map { contact -> contact.toDeliveryStatus(byKey, confirmed) }
}

private fun EmergencyContact.toDeliveryStatus(
    states: Map<String, NearbyAlertState>,
    delivered: Set<String>,
): MemberDeliveryStatus {
    // A contact with no phone number gets a null key, which makes the looked-up state null and so
    // PENDING.
    val key = phoneNumber?.let(::phoneKey)
    // For example, a key mapped to Sent and present in delivered gives CONFIRMED, while the same
    // key missing from delivered stays SENT.
    val text = when (val state = key?.let(states::get)) {
        null -> PeldetiaDeliveryState.PENDING
        // Sent only becomes confirmed once the number is in the delivered set.
        NearbyAlertState.Sent ->
            if (key != null && key in delivered) PeldetiaDeliveryState.CONFIRMED else PeldetiaDeliveryState.SENT
        // A missing permission counts as a failed send.
        NearbyAlertState.Failed, NearbyAlertState.NoPermission -> PeldetiaDeliveryState.FAILED
        // Still in flight, so it reads the same as having no record.
        NearbyAlertState.Sending -> PeldetiaDeliveryState.PENDING
    }
    // A blank name falls back to the generic label.
    return MemberDeliveryStatus(
        memberName = name.ifBlank { "Emergency contact" },
        channelStatuses = listOf(ChannelDeliveryStatus(channelLabel = "Text message", state = text)),
    )
}
