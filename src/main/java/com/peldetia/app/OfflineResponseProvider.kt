/*
 * Answers companion chat turns offline, building each reply from the history, the new message and
 * the current incident type.
 */
package com.peldetia.app

import com.peldetia.core.ai.CompanionResponseProvider
import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.ai.OfflineCompanionReplies
import com.peldetia.core.emergencyengine.IncidentType

class OfflineResponseProvider(
    private val emergencyUnderway: suspend () -> IncidentType?,
) : CompanionResponseProvider {

    /**
     * The incident lambda is called again for every reply, so a change in incident type applies
     * from the next message.
     */
    override suspend fun respond(
        history: List<CompanionTurn>,
        message: String,
    ): String =
        OfflineCompanionReplies.replyFor(history, message, runCatching { emergencyUnderway() }.getOrNull())
}
