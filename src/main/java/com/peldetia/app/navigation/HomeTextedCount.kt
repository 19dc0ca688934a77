/*
 * Sets a produceState holder once to how many of the user's emergency contacts have a non-blank
 * phone number.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.ProduceStateScope
import com.peldetia.core.data.profile.EmergencyProfileRepository

internal suspend fun ProduceStateScope<Int?>.homeTextedCount(
    homeUserId: String?,
    profileRepository: EmergencyProfileRepository,
) {
    // Null means either no user or a failed lookup, while a missing profile gives 0.
    value = if (homeUserId == null) null else runCatching {
        profileRepository.getProfile(homeUserId)?.contacts.orEmpty()
            .count { !it.phoneNumber.isNullOrBlank() }
    }.getOrNull()
}
