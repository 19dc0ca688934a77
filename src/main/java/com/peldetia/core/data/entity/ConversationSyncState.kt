/*
 * Lists the sync states, and LOCAL_ONLY is the name that ConversationEntity stores by default.
 */
package com.peldetia.core.data.entity

enum class ConversationSyncState {
    LOCAL_ONLY,
    SYNCED,
}
