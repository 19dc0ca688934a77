/*
 * Shows only safe text from a partly streamed reply. Finished sentences go through
 * ResponseValidator against the emergency snapshot, and a Blocked result shows nothing. The
 * unfinished last sentence appears only if it has no risky keyword.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.EmergencySnapshot

internal object StreamingReplyText {
    private val sentenceEnd = Regex("(?<=[.!?])\\s+")
    private val risky = Regex(
        "\\b(help|911|police|pulis|ambulance|on the way|arriv|contact|notif|shared|texted|called|dispatch|rescue|coming)",
        RegexOption.IGNORE_CASE,
    )

    fun visible(partial: String, snapshot: EmergencySnapshot): String {
        val parts = partial.split(sentenceEnd)
        // When the text does not end in a sentence mark, the last part is held back as the tail.
        // For example, "Stay calm. Help is" gives finished ["Stay calm."] and the tail "Help is",
        // which the risky pattern drops.
        val complete = partial.trimEnd().lastOrNull()?.let { it == '.' || it == '!' || it == '?' } == true
        val finished = if (complete) parts else parts.dropLast(1)
        val tail = if (complete) "" else parts.lastOrNull().orEmpty()
        val validated = finished.joinToString(" ").takeIf { it.isNotBlank() }
            ?.let { ResponseValidator.validate(it, snapshot) }
            ?.takeIf { it !is ValidatedResponse.Blocked }
            ?.toValidatedSpeechOrNull()
            .orEmpty()
        // The unfinished trailing sentence is shown only when it makes no risky claim.
        val safeTail = tail.takeUnless { risky.containsMatchIn(it) }.orEmpty().trimEnd()
        return listOf(validated, safeTail).filter { it.isNotBlank() }.joinToString(" ")
    }
}
