/*
 * Wraps another reply provider and gates it by a daily reply count. Each call first checks for an
 * underway emergency, then refreshes the limit. It then forwards to the delegate, waits briefly
 * for an emergency on a help request once replies are spent, or answers locally with a limit
 * message or offline replies.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Limits chat replies to a daily allotment. Once the allotment is gone it answers with a limit
 *  message or offline replies; a help request still reaches the delegate if an emergency starts
 *  within [HELP_WAIT_MILLIS]. */
class DailyLimitedCompanionResponseProvider(
    private val delegate: CompanionResponseProvider,
    private val limit: DailyReplyLimit,
    private val emergencyUnderway: suspend () -> IncidentType?,
) : CompanionResponseProvider {

    /**
     * Routes through the streaming path so both entry points share the same limit accounting.
     */
    override suspend fun respond(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
    ): String = respondStreaming(history, latestUserUtterance)

    override suspend fun respondStreaming(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
        appNote: String?,
        onPartial: (String) -> Unit,
    ): String {
        // While an emergency is underway, replies go straight to the delegate and are not counted.
        val underwayAtStart = underway()
        if (underwayAtStart != null) {
            return delegate.respondStreaming(history, latestUserUtterance, appNote, onPartial)
        }

        limit.refresh()
        val isHelpRequest = isHelpRequest(latestUserUtterance)

        if (!limit.hasReplyLeft() && isHelpRequest) {
            // Polls every HELP_POLL_MILLIS until an emergency appears or HELP_WAIT_MILLIS passes,
            // so with 3000 and 250 that is at most about 12 checks. A timeout yields null, which
            // makes the comparison false.
            val startedQuickly = withTimeoutOrNull(HELP_WAIT_MILLIS) {
                while (true) {
                    if (underway() != null) return@withTimeoutOrNull true
                    delay(HELP_POLL_MILLIS)
                }
                @Suppress("UNREACHABLE_CODE") false
            } == true
            // No emergency started within the wait, so the reply is offline and neither the
            // delegate nor the count is touched.
            if (!startedQuickly) {
                return OfflineCompanionReplies.replyFor(history, latestUserUtterance, null).also(onPartial)
            }
            // An emergency started, so the delegate answers and this reply is not recorded.
            return delegate.respondStreaming(history, latestUserUtterance, appNote, onPartial)
        }

        if (!limit.hasReplyLeft()) {
            // Only an PELDETIA turn recognised by isLimitReply counts, so the limit message is
            // returned only while the history holds none.
            val limitAlreadyGiven = history.any {
                it.speaker == CompanionTurn.Speaker.PELDETIA && DailyReplyLimit.isLimitReply(it.text)
            }
            if (limitAlreadyGiven) {
                // The limit message was already given; later turns get offline replies.
                return OfflineCompanionReplies.replyFor(history, latestUserUtterance, null).also(onPartial)
            }
            return DailyReplyLimit.LIMIT_REPLY.also(onPartial)
        }

        val reply = delegate.respondStreaming(history, latestUserUtterance, appNote, onPartial)
        // A reply the delegate produced offline is returned without being recorded.
        if (OfflineCompanionReplies.isOfflineReply(reply)) return reply

        if (!isHelpRequest) {
            // Ordinary replies count against the allotment.
            limit.recordReply()
        } else if (underway() == null) {
            // A help request that left no emergency underway counts too.
            limit.recordReply()
        }
        // A help request followed by an underway emergency is not counted.
        return reply
    }

    /**
     * Any failure from the emergency check is treated as no emergency underway, so the call falls
     * through to the normal limit path.
     */
    private suspend fun underway(): IncidentType? = try {
        emergencyUnderway.invoke()
    } catch (error: Throwable) {
        null
    }

    companion object {
        /** How long a help request waits for an emergency to start once the replies are used up. */
        const val HELP_WAIT_MILLIS = 3000L
        private const val HELP_POLL_MILLIS = 250L
    }
}
