/*
 * Pairs a member's name with the delivery statuses of each channel.
 */
package com.peldetia.feature.emergencyactive

data class MemberDeliveryStatus(
    val memberName: String,
    val channelStatuses: List<ChannelDeliveryStatus>,
)
