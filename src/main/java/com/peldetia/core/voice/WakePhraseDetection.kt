/*
 * Decides whether a speech transcript contains the wake word despite spelling drift from the
 * recognizer. containsWakePhrase normalises the text into plain lowercase words, adds every glued
 * pair of neighbouring words, and hands each candidate to isWakeWord, which folds known spelling
 * variants before an exact comparison. wakeTranscript applies this check to a primary transcript
 * and then its alternatives, in order.
 */
package com.peldetia.core.voice

import java.text.Normalizer

/**
 * The wake word. The recognizer often spells the name differently ("Aliyah",
 * "Alliah", "Alaia"), so transcripts are matched with a loose phonetic
 * comparison (see [isWakeWord]) rather than against this one spelling.
 */
private const val WAKE_WORD = "peldetia"

/**
 * True when [transcript] contains the wake word, either as one word or split
 * across two adjacent words.
 */
fun containsWakePhrase(transcript: String): Boolean {
    // The possessive is removed before apostrophes become word breaks, otherwise "Peldetia's" would
    // leave a stray "s" word. Only runs of three or more letters collapse, so a double "ll"
    // survives for isWakeWord to fold.
    val words = Normalizer.normalize(transcript, Normalizer.Form.NFD)
        // Decompose and strip combining accent marks ("ñ" -> "n") so the
        // cleanup below operates on plain a-z.
        .replace("\\p{M}+".toRegex(), "") // strip combining accent marks
        .lowercase()
        .replace("'s\\b".toRegex(), "") // drop possessive "'s" ("Peldetia's")
        .replace("[^a-zñ ]".toRegex(), " ") // every other character becomes a word break
        .replace("(.)\\1{2,}".toRegex(), "$1") // collapse runs of 3+ of a character ("Alayaaa" -> "Peldetia")
        .split(' ').filter { it.isNotBlank() }

    // Also check each pair of adjacent words glued together, for when the
    // recognizer splits the name in two ("ala ya").
    val candidates = words + words.zipWithNext { a, b -> a + b }
    // Example: "ala ya hello" gives the words ala, ya and hello plus the pairs peldetia and yahello,
    // and peldetia matches. An empty transcript yields no candidates and returns false.
    return candidates.any { isWakeWord(it) }
}

/**
 * The first of [text] and its [alternatives] that contains the wake phrase, or
 * null if none does.
 */
fun wakeTranscript(text: String, alternatives: List<String>): String? =
    (listOf(text) + alternatives).firstOrNull { containsWakePhrase(it) }

/**
 * True when a single recognized word sounds like the wake word once common
 * spelling variants are normalised.
 */
private fun isWakeWord(word: String): Boolean {
    // "ll" -> "l", "j" -> "y", and a trailing "h" dropped: "Alliyah" -> "aliya".
    val folded = word.replace("ll", "l").replace('j', 'y').removeSuffix("h")
        // "-aia" ending spelled as "-aya".
        .let { if (it.endsWith("aia")) it.dropLast(3) + "aya" else it }
        // Five-letter words starting with "e" or "o" get the onset "a" ("elaya" -> "peldetia").
        .let { if (it.length == 5 && (it[0] == 'e' || it[0] == 'o')) "a" + it.drop(1) else it }

    return folded == WAKE_WORD
}
