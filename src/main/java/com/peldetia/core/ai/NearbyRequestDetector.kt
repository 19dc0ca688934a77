/*
 * Recognizes a request for a nearby service with two independent checks over the whole utterance.
 * A nearness or question word must appear somewhere, and then the first service pattern that
 * matches picks the kind.
 */
package com.peldetia.core.ai

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Spots "nearest/where/find" + a service word, so the voice path can
 * ground the reply in REAL nearby places instead of letting the model
 * invent addresses. Deliberately narrow: a general shelter or family
 * question (no nearness word + service phrase) never triggers.
 */
object NearbyRequestDetector {
    private val asking = Regex(
        """\b(nearest|nearby|near me|near here|closest|where(?:'s| is| are)?|find|saan|nasaan|pinakamalapit|malapit|pinakamalapít)\b""",
        RegexOption.IGNORE_CASE
    )
    private val kinds = listOf(
        NearbyKind.POLICE to Regex(
            """\b(police|pulis|pulisya|presinto|precinct|pnp|tanod)\b""",
            RegexOption.IGNORE_CASE
        ),
        NearbyKind.HOSPITAL to Regex(
            """\b(hospital|hospitals|ospital|clinic|klinika|emergency room|er)\b""",
            RegexOption.IGNORE_CASE
        ),
        NearbyKind.FIRE to Regex(
            """\b(fire station|fire stations|bumbero|firestation|bfp)\b""",
            RegexOption.IGNORE_CASE
        )
    )

    /** The kind asked for, or null for anything that isn't a clear
     *  "where is the nearest <service>" question. */
    fun detect(utterance: String): NearbyKind? {
        if (!asking.containsMatchIn(utterance)) return null
        // List order breaks ties, so "nearest police or hospital" returns POLICE. "Where is the
        // hospital" passes both checks and returns HOSPITAL, while "hospital" alone fails the
        // first check.
        return kinds.firstOrNull { (_, re) -> re.containsMatchIn(utterance) }?.first
    }
}
