/*
 * Produces a companion reply from prior turns plus the newest utterance; the default streaming
 * form calls respond, ignores appNote, and passes the finished reply to onPartial once.
 */
package com.peldetia.core.ai

interface CompanionResponseProvider {
    suspend fun respond(history: List<CompanionTurn>, latestUserUtterance: String): String

    /**
     * Produce Peldetia's reply and report it to [onPartial]. The default implementation generates the
     * full reply in one shot and emits it once. [appNote] carries extra context for the reply.
     */
    suspend fun respondStreaming(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
        appNote: String? = null,
        onPartial: (String) -> Unit = {},
    ): String = respond(history, latestUserUtterance).also { onPartial(it) }
}
