/*
 * Supplies observers with a stream of per-member delivery status lists.
 */
package com.peldetia.feature.emergencyactive

import kotlinx.coroutines.flow.Flow

interface SafetyCircleDeliveryStatusSource {
    fun observe(): Flow<List<MemberDeliveryStatus>>
}
