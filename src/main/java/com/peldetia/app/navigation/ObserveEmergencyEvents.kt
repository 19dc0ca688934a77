/*
 * Feeds a produceState holder with a user's emergency events. A null user sets an empty list once;
 * otherwise each repository emission replaces the value.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope

import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.core.data.repository.EmergencyEventRepository

internal suspend fun ProduceStateScope<List<EmergencyEventEntity>>.observeEmergencyEvents(
    userId: String?,
    repository: EmergencyEventRepository,
) {
    if (userId == null) {
        value = emptyList()
    } else {
        repository.observeByUser(userId).collect { value = it }
    }
}
