/*
 * Turns a transcript turn's speaker into the stored speaker value that ConversationRecorder hands
 * to the repository, one to one.
 */
package com.peldetia.feature.companion

import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.data.entity.ConversationSpeaker

/** Maps the AI module's turn speaker to the persisted speaker. */
internal fun CompanionTurn.Speaker.asStored(): ConversationSpeaker = when (this) {
    CompanionTurn.Speaker.USER -> ConversationSpeaker.USER
    CompanionTurn.Speaker.PELDETIA -> ConversationSpeaker.PELDETIA
}
