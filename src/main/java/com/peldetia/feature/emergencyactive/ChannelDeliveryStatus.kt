/*
 * Pairs a channel label with its PeldetiaDeliveryState, compared by value.
 */
package com.peldetia.feature.emergencyactive

import com.peldetia.designsystem.PeldetiaDeliveryState

data class ChannelDeliveryStatus(
    val channelLabel: String,
    val state: PeldetiaDeliveryState,
)
