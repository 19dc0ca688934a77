/*
 * Calls refresh on the given DailyReplyLimit and does nothing else.
 */
package com.peldetia.app

import com.peldetia.core.ai.DailyReplyLimit

internal fun refreshDailyReplyLimit(limit: DailyReplyLimit) {
    limit.refresh()
}
