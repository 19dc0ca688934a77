/*
 * Answers a companion conversation turn through Gemini, using the emergency generator while an
 * incident is active. A turn degrades in steps. It first tries a streamed answer with history and
 * app note. On a blocked response it makes one non-streamed retry with the utterance alone.
 * Otherwise it falls back to canned offline replies. Cancellation is always rethrown.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType
import java.util.concurrent.CancellationException

class GeminiCompanionResponseProvider(
    private val textGenerator: GeminiTextGenerator,

    // Returns the active incident type, or null when no emergency is underway.
    private val emergencyUnderway: suspend () -> IncidentType? = { null },

    private val emergencyTextGenerator: GeminiTextGenerator = textGenerator,
) : CompanionResponseProvider {

    override suspend fun respond(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
    ): String = respondStreaming(history, latestUserUtterance, appNote = null, onPartial = {})

    override suspend fun respondStreaming(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
        appNote: String?,
        onPartial: (String) -> Unit,
    ): String {
        // A failing emergency check counts as no emergency.
        val inEmergency = runCatching { emergencyUnderway() != null }.getOrDefault(false)

        val generator = if (inEmergency) emergencyTextGenerator else textGenerator
        return try {
            val prompt = buildCompanionPrompt(
                history,
                latestUserUtterance,
                inEmergency = inEmergency,
                appNote = appNote,
            )
            // A blank streamed result becomes an error, so it ends in the offline reply rather
            // than returning empty text.
            generator.streamText(prompt, onPartial)
                .ifBlank { error("Gemini answered with no words") }
        } catch (ce: CancellationException) {

            // Rethrown before the catch-all, so coroutine cancellation isn't turned into an
            // offline reply.
            throw ce
        } catch (_: GeminiResponseBlockedException) {
            // Retry once without the conversation history.
            askWithoutHistory(latestUserUtterance, inEmergency)
        } catch (_: Throwable) {

            // Any other failure, including the blank-answer error, ends in a canned reply.
            offlineReply(history, latestUserUtterance)
        }
    }

    private suspend fun offlineReply(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
    ): String = OfflineCompanionReplies.replyFor(
        history,
        latestUserUtterance,
        runCatching { emergencyUnderway() }.getOrElse { if (it is CancellationException) throw it else null },
    )

    // The retry drops history and app note and uses the non-streaming call, so onPartial gets
    // nothing; if it fails too, the offline reply sees an empty history.
    private suspend fun askWithoutHistory(
        latestUserUtterance: String,
        inEmergency: Boolean,
    ): String =
        try {
            val generator = if (inEmergency) emergencyTextGenerator else textGenerator
            generator.generateText(
                buildCompanionPrompt(emptyList(), latestUserUtterance, inEmergency = inEmergency),
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {

            offlineReply(emptyList(), latestUserUtterance)
        }
}
