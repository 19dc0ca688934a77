/*
 * Flags a transcript that mentions an emergency so it is answered regardless of speaker; matching
 * is a fixed word list checked on each call, with no state kept between calls.
 */
package com.peldetia.core.voice.speaker

/**
 * Emergency words and phrases that are always answered, whoever is speaking.
 *
 * Tagalog, Cebuano, and English.
 */
object AlwaysAnswer {

    /** Matched as whole transcript words so "helpful" does not match; emergency
     *  numbers stand as tokens too ("call 911", "117"). Entries containing a space
     *  are matched as phrases anywhere in the text. */
    private val words = setOf(
        // help
        "help", "tulong", "tulungan", "saklolo", "tabang", "sos", "emergency", "911", "117",
        // fear / threat
        "scared", "afraid", "takot", "natatakot", "nakakatakot", "kuyaw", "danger", "delikado",
        "following", "sinusundan", "gisundan", "stalker",
        // injury / violence
        "attack", "attacked", "inaatake", "hurt", "masakit", "bleeding", "blood", "dugo",
        "knife", "kutsilyo", "gun", "baril", "holdap", "nanloloob", "rape", "kidnap",
        "kidnapped", "dinukot",
        // disaster
        "fire", "sunog", "flood", "baha", "binabaha", "earthquake", "lindol",
        // breathlessness / collapse
        "breathe", "makahinga", "unconscious", "walang malay", "nahimatay",
        // official
        "accident", "aksidente", "ambulance", "ambulansya", "police", "pulis", "hospital", "ospital",
    )

    fun matches(heard: String): Boolean {
        val text = heard.lowercase()
        // Tokens split on anything that is not a letter or digit, so "Help!" and "call 911." yield
        // "help" and "911", while "helpful" stays one token and does not match.
        val tokens = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()
        // Phrase entries are plain substring searches on the lowercased text, so they need the
        // exact single spacing; blank input has no tokens and returns false.
        return words.any { w ->
            if (w.contains(' ')) text.contains(w) else w in tokens
        }
    }
}
