/*
 * Adapts the daily limit to a plain function; every invocation records one reply.
 */
package com.peldetia.app

import com.peldetia.core.ai.DailyReplyLimit

/** Charges one companion reply against the daily reply limit. */
internal class CompanionRecordReply(private val limit: DailyReplyLimit) : () -> Unit {
    override fun invoke() = limit.recordReply()
}
