package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.emergencyengine.StructuredEmergencyIntent

object KeywordEmergencyDetector {

    /** Confidence stamped on keyword hits. */
    const val KEYWORD_CONFIDENCE = 0.8f

    /** How many words before a 911 ask are checked for a negation. */
    private const val NEGATION_REACH = 3

    /** A help word with no incident word only counts in an utterance at most this many words long. */
    private const val SHORT_CRY_WORDS = 5

    // -------- tier 1: the ask ------------------------------------------------------

    /**
     * Words and short phrases that ask for help.
     */
    private val DISTRESS: List<Regex> = listOf(
        "tulong",
        "tulungan",
        "saklolo",
        "tabang",
        "help me",
        "please help",
        "help",
        "",
        "emergency"
    ).words()

    // -------- tier 2: situations that are themselves an emergency ------------------

    private val STANDALONE: List<Regex> = listOf(
        "may sunog",
        "nasusunog ang bahay",
        "there's a fire",
        "there is a fire",
        "house is on fire",
        "hindi makahinga",
        "di makahinga",
        "can't breathe",
        "cannot breathe",
        "not breathing",
        "hindi humihinga",
        "heart attack",
        "inaatake sa puso",
        "nahimatay",
        "walang malay",
        "unconscious",
        "overdose",
        "nalason",
        "may nanloloob",
        "may magnanakaw",
        "may akyat bahay",
        "holdap",
        "may baril",
        "binaril",
        "sinaksak",
        "sinasaksak",
        "stabbed",
        "binubugbog",
        "sinasaktan ako",
        "ginahasa",
        "dinukot",
        "kidnapped",
        "someone is breaking in",
        "binabaha"
    ).words()

    /**
     * Phrases that ask for 911 to be called.
     */
    private val ASK_FOR_911: List<Regex> = listOf(
        "call 911",
        "dial 911",
        "tawag 911",
        "tumawag ng 911",
        "tumawag sa 911",
        "tawagan ang 911",
        "",
        "tawagan 911",
        "tumawag ka ng 911"
    ).words()

    private val NEGATIONS: Set<String> = setOf(
        "", "", "", "", "", "", "", "",
        "", ""
    )

    // -------- tier 3: what kind of incident -----------------------------------------

    /**
     * Incident vocabulary per class. [incidentTypeIn] picks the class whose word appears
     * earliest in the utterance; on a tie, the class listed first here wins.
     */
    private val INCIDENT_WORDS: List<Pair<IncidentType, List<Regex>>> = listOf(
        IncidentType.FIRE to listOf(
            "sunog",
            "nasusunog",
            "apoy",
            "usok",
            "fire",
            "smoke",
            "burning"
        ).words(),
        IncidentType.MEDICAL to listOf(
            "ambulansya",
            "ambulance",
            "heart attack",
            "atake",
            "inaatake",
            "stroke",
            "hindi makahinga",
            "di makahinga",
            "can't breathe",
            "cannot breathe",
            "not breathing",
            "hindi humihinga",
            "nahimatay",
            "walang malay",
            "unconscious",
            "fainted",
            "dumudugo",
            "duguan",
            "bleeding",
            "seizure",
            "kinukumbulsyon",
            "nalason",
            "poison",
            "overdose",
            "sugatan",
            "injured"
        ).words(),
        IncidentType.POLICE to listOf(
            "pulis",
            "police",
            "magnanakaw",
            "nanloloob",
            "akyat bahay",
            "holdap",
            "robbery",
            "robbed",
            "baril",
            "",
            "binaril",
            "shooting",
            "saksak",
            "sinaksak",
            "sinasaksak",
            "stabbed",
            "kutsilyo",
            "knife",
            "binubugbog",
            "sinasaktan",
            "ginahasa",
            "rape",
            "dinukot",
            "kidnap",
            "kidnapped",
            "breaking in"
        ).words(),
        IncidentType.RESCUE to listOf(
            "baha",
            "binabaha",
            "flood",
            "lindol",
            "earthquake",
            "nalulunod",
            "drowning",
            "naiipit",
            "trapped",
            "",
            "landslide",
            "lumulubog"
        ).words(),
    )

    // -------- detection --------------------------------------------------------------

    /**
     * Classify a transcript, or null when it is not a report of one. Tiers 1–2 decide
     * *whether*: no help ask and no standalone emergency → null, even if the captures carry
     * an incident word. Tier 3 decides *what*.
     */
    fun detect(utterance: String): StructuredEmergencyIntent? {
        val normalised = normalise(utterance)
        if (normalised.isBlank()) return null
        val words = normalised.split(' ').filter(String::isNotBlank)
        val incident = incidentTypeIn(utterance)
        val questioned = utterance.trimEnd().endsWith("?")

        val bareHelp = DISTRESS.any { it.containsMatchIn(normalised) } && !(questioned && incident == null)
        val ask = asksFor911(utterance) || STANDALONE.any { it.containsMatchIn(normalised) }
        if (!ask && !(bareHelp && (incident != null || words.size <= SHORT_CRY_WORDS))) return null

        return StructuredEmergencyIntent(
            emergency = true,
            incidentType = incident ?: IncidentType.OTHER,
            confidence = KEYWORD_CONFIDENCE,
            userContext = utterance.trim(),
            requestedLocation = false,
        )
    }

    /**
     * The short shape of an ask for help: a help word in a short utterance or beside an
     * incident word, or an ask for 911.
     */
    fun cryForHelp(utterance: String): StructuredEmergencyIntent? {
        val normalised = normalise(utterance)
        if (normalised.isBlank()) return null
        val words = normalised.split(' ').filter(String::isNotBlank)
        val questioned = utterance.trimEnd().endsWith("?")
        val incident = incidentTypeIn(utterance)
        val qualifies =
            DISTRESS.any { it.containsMatchIn(normalised) } &&
                (!questioned || incident != null) &&
                (incident != null || words.size <= SHORT_CRY_WORDS) ||
                asksFor911(utterance)
        return if (qualifies) detect(utterance) else null
    }

    /**
     * What the utterance is about — the class whose vocabulary appears *earliest in the
     * utterance*. Null when it names no incident at all; callers decide the fallback.
     */
    fun incidentTypeIn(utterance: String): IncidentType? {
        val normalised = normalise(utterance)
        return INCIDENT_WORDS
            .mapNotNull { (type, words) ->
                words.mapNotNull { it.find(normalised)?.range?.first }.minOrNull()?.let { type to it }
            }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * Lowercase, straighten the apostrophe ("there’s" must match "there's"), and trim.
     */
    private fun normalise(utterance: String): String = utterance
        .lowercase()
        .replace('’', '\'')
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()

    // -------- the 911 screen ---------------------------------------------------------

    /**
     * True when the utterance asks for 911, is not a question, and has no negation among
     * the few words just before the ask.
     */
    fun asksFor911(utterance: String): Boolean {
        if (utterance.trimEnd().endsWith("?")) return false // "should I call 911?" asks; don't act
        val normalised = normalise(utterance)
        for (phrase in ASK_FOR_911) {
            for (match in phrase.findAll(normalised)) {
                val before = normalised.substring(0, match.range.first).split(' ').filter(String::isNotBlank).takeLast(NEGATION_REACH)
                if (before.none { it in NEGATIONS }) return true
            }
        }
        return false
    }

    private fun String.words(): Regex = Regex("" + Regex.escape(this).replace(" ", "") + "")
    private fun List<String>.words(): List<Regex> = map { it.words() }
}
