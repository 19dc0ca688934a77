/*
 * Builds the fallback text reply for a companion chat turn from fixed English and Filipino
 * strings, with no model involved. replyFor detects the language, resolves an incident kind from
 * the utterance, the ongoing emergency and the keyword detector's intent, and maps that kind
 * through steps to a constant. It then compares the result with the newest PELDETIA turn in history,
 * so the same steps are not sent twice in a row. The all set lists every string replyFor can
 * return, which lets isOfflineReply recognise those replies later by exact text. No state is kept
 * between calls; every input arrives as an argument.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.IncidentType

/**
 * The canned replies returned when smart replies aren't available, so triage still gives
 * best-practice steps without a model.
 *
 * Plain strings, no inference. The language is picked from the question and the topic from the
 * keyword detector, with a guard so the same steps aren't handed back twice in a row — see
 * [replyFor].
 */
object OfflineCompanionReplies {
    /** Sent instead of repeating the exact steps the newest Peldetia turn already gave. */
    private const val ESCALATE_INSTRUCTIONS_EN = "Keep following those steps. If you haven't called 911 yet, do it as soon as it's safe. I'm still here."
    private const val ESCALATE_INSTRUCTIONS_FIL = "Ituloy mo lang ang mga hakbang na 'yan. Kung hindi ka pa nakakatawag sa 911, tumawag ka kapag ligtas na. Nandito pa rin ako."

    /**
     * Picks the reply for [latestUserUtterance] given the earlier [history] and any emergency
     * already underway: a topic named in the utterance wins, then [emergencyUnderway], then the
     * keyword detector's intent. With no topic at all, the "smart replies unavailable" notice is
     * returned.
     *
     * When no new topic is named and the steps equal the newest [CompanionTurn.Speaker.PELDETIA] turn
     * in [history], a short keep-going reply in the same language is returned instead.
     */
    fun replyFor(
        history: List<CompanionTurn>,
        latestUserUtterance: String,
        emergencyUnderway: IncidentType?,
    ): String {
        // Language is judged from the latest utterance alone, not from the history, so each reply
        // follows the language the user just used. Text with no listed Filipino word, including an
        // empty string, gets English.
        val filipino = looksFilipino(latestUserUtterance)
        // A non-null intent counts as an emergency even when nothing is underway. Its incident
        // type is only the last fallback for kind.
        val intent = KeywordEmergencyDetector.detect(latestUserUtterance)
        // This flag only changes the result for IncidentType.OTHER, where it chooses the dialer
        // wording over the SOS wording.
        val emergency = emergencyUnderway != null || intent != null
        val stated = KeywordEmergencyDetector.incidentTypeIn(latestUserUtterance)
        // Precedence: a topic named in the utterance beats the ongoing emergency, which beats the
        // detector's intent. Example: with MEDICAL underway, if incidentTypeIn returns FIRE for
        // the new utterance, the fire steps are chosen.
        val kind = stated ?: emergencyUnderway ?: intent?.incidentType
        val candidate =
            if (kind == null) {
                // kind is null only when all three sources are null, so the unavailable notice is
                // never swapped for the keep-going reply below.
                if (filipino) UNAVAILABLE_FIL else UNAVAILABLE_EN
            } else {
                steps(kind, filipino, emergency)
            }
        // The repeat guard applies only when the kind was not named in this utterance. Example:
        // with MEDICAL underway and a vague English question, if the newest PELDETIA turn equals
        // MEDICAL_EN, the user gets ESCALATE_INSTRUCTIONS_EN. If the user names the topic again,
        // the same steps are returned again. The comparison is exact string equality, so a last
        // turn in the other language does not trigger it.
        return if (kind != null && stated == null && candidate == history.lastPeldetiaTurnText()) {
            if (filipino) ESCALATE_INSTRUCTIONS_FIL else ESCALATE_INSTRUCTIONS_EN
        } else {
            candidate
        }
    }

    /** True for any reply this file can produce. */
    fun isOfflineReply(text: String?): Boolean = text != null && text in all

    /** Every reply this file can produce. */
    val all: Set<String> by lazy {
        // Built once, on first access. Looping over every IncidentType, both languages and both
        // flag values covers every string steps can return. The flag only matters for OTHER, so
        // the other kinds add duplicates, which the set absorbs.
        buildSet {
            add(UNAVAILABLE_EN); add(UNAVAILABLE_FIL)
            add(ESCALATE_INSTRUCTIONS_EN); add(ESCALATE_INSTRUCTIONS_FIL)
            for (kind in IncidentType.entries) {
                for (filipino in listOf(true, false)) {
                    add(steps(kind, filipino, emergencyUnderway = true))
                    add(steps(kind, filipino, emergencyUnderway = false))
                }
            }
        }
    }

    /**
     * findLast scans from the end, so only the newest PELDETIA turn counts. With no PELDETIA turn the
     * result is null, which never equals the non-null candidate.
     */
    private fun List<CompanionTurn>.lastPeldetiaTurnText(): String? = findLast { it.speaker == CompanionTurn.Speaker.PELDETIA }?.text

    /**
     * Maps a kind and a language to its fixed step text. The when is an exhaustive expression over
     * IncidentType, so a new entry fails compilation until a branch is added here.
     */
    private fun steps(
        kind: IncidentType,
        filipino: Boolean,
        emergencyUnderway: Boolean,
    ): String =
        when (kind) {
            IncidentType.FIRE -> if (filipino) FIRE_FIL else FIRE_EN
            IncidentType.MEDICAL -> if (filipino) MEDICAL_FIL else MEDICAL_EN
            IncidentType.POLICE -> if (filipino) POLICE_FIL else POLICE_EN
            IncidentType.RESCUE -> if (filipino) RESCUE_FIL else RESCUE_EN
            // With an emergency underway, point to the dialer; otherwise point to SOS.
            IncidentType.OTHER -> if (emergencyUnderway) {
                if (filipino) UNKNOWN_UNDERWAY_FIL else UNKNOWN_UNDERWAY_EN
            } else if (filipino) {
                UNKNOWN_FIL
            } else {
                UNKNOWN_EN
            }
        }

    /**
     * Lowercases the text, splits it on every run of characters outside a–z, ñ and the apostrophe,
     * and returns true if any token is in FILIPINO_WORDS. Example: "Tulong po!" splits into
     * tulong, po and an empty token, and tulong matches. Letters with any other accent also act as
     * separators.
     */
    private fun looksFilipino(text: String): Boolean =
        text.lowercase().split(Regex("[^a-zñ']+")).any { it in FILIPINO_WORDS }

    /**
     * A single matching word is enough, so one short particle from this set marks a mostly English
     * sentence as Filipino.
     */
    private val FILIPINO_WORDS =
        setOf(
            "ang", "ng", "mga", "ako", "ko", "mo", "ka", "po", "namin", "natin", "kami", "siya",
            "hindi", "wala", "ano", "bakit", "paano", "saan", "dito", "yung", "kasi", "lang", "nga", "ba",
            "kumusta", "salamat", "tulong", "saklolo", "sunog", "usok", "gagawin", "nasaan", "sila", "tayo",
            "naman", "pa", "sa",
        )

    /**
     * Each step text is returned whole by steps and is also listed in all. Editing one changes
     * what isOfflineReply recognises, and text produced before the edit no longer matches.
     */
    private const val FIRE_EN =
        "Get out now and stay out — don't go back in for anything. Stay low, where the air is clearer. " +
            "Before you open a door, touch it with the back of your hand; if it's hot, use another way out. " +
            "Once you're outside, call 911."
    private const val FIRE_FIL =
        "Lumabas ka agad at huwag nang bumalik para sa kahit ano. Yumuko ka — mas malinis ang hangin sa " +
            "baba. Bago buksan ang pinto, hawakan muna ito gamit ang likod ng kamay; kung mainit, humanap " +
            "ng ibang daan. Pagkalabas mo, tumawag sa 911."
    private const val MEDICAL_EN =
        "Call 911 now and do what they tell you. If the person isn't breathing and you know CPR, push hard " +
            "and fast in the middle of their chest, about two pushes a second, until help takes over. " +
            "If they may have hurt their head, neck or back, don't move them. Don't give them food or water."
    private const val MEDICAL_FIL =
        "Tumawag agad sa 911 at sundin ang sasabihin nila. Kung hindi humihinga ang tao at marunong ka ng " +
            "CPR, idiin nang malakas at mabilis ang gitna ng dibdib niya, mga dalawang beses bawat segundo, " +
            "hanggang may pumalit sa'yo. Kung baka nasaktan ang ulo, leeg o likod niya, huwag siyang galawin. " +
            "Huwag siyang bigyan ng pagkain o inumin."
    private const val POLICE_EN =
        "Get somewhere safe first — a room you can lock, away from doors and windows. Stay quiet and put " +
            "your phone on silent. Call 911 when it's safe to talk. If you can't talk, press SOS: it opens " +
            "911 and texts your emergency contacts where you are."
    private const val POLICE_FIL =
        "Pumunta ka muna sa ligtas na lugar — kuwartong nakakandado, malayo sa pinto at bintana. Manahimik " +
            "at i-silent ang phone mo. Tumawag sa 911 kapag ligtas nang magsalita. Kung hindi ka " +
            "makapagsalita, pindutin ang SOS: bubuksan nito ang 911 at ite-text ang emergency contacts mo " +
            "kung nasaan ka."
    private const val RESCUE_EN =
        "Get to the safest place you can reach. In a flood, go to higher ground and don't walk or drive " +
            "through moving water. In an earthquake, drop, cover your head and hold on until the shaking " +
            "stops, then get away from buildings. If you're trapped, knock on something so rescuers can " +
            "hear you, and call 911."
    private const val RESCUE_FIL =
        "Pumunta ka sa pinakaligtas na lugar na kaya mong puntahan. Kung baha, umakyat sa mataas na lugar " +
            "at huwag lumusong o magmaneho sa rumaragasang tubig. Kung lindol, dumapa, takpan ang ulo at " +
            "kumapit hanggang tumigil ang yanig, saka lumayo sa mga gusali. Kung naiipit ka, kumatok para " +
            "marinig ka ng rescuers, at tumawag sa 911."
    private const val UNKNOWN_EN =
        "I'm here. If you're in danger, press SOS — it opens 911 and texts your emergency contacts where " +
            "you are. Tell me in a few words what's happening: a fire, someone hurt, someone threatening " +
            "you, a flood?"
    private const val UNKNOWN_FIL =
        "Nandito ako. Kung nasa panganib ka, pindutin ang SOS — bubuksan nito ang 911 at ite-text ang " +
            "emergency contacts mo kung nasaan ka. Sabihin mo sa ilang salita kung ano'ng nangyayari: sunog, " +
            "may nasaktan, may nananakot sa'yo, baha?"
    /**
     * The UNDERWAY variants are used for OTHER when an emergency is underway or the detector found
     * an intent.
     */
    private const val UNKNOWN_UNDERWAY_EN =
        "I'm here. Stay wherever you're safest. If you haven't yet, press Call in your dialer to reach " +
            "911. Tell me in a few words what's happening — a fire, someone hurt, someone threatening " +
            "you, a flood — and I'll tell you what to do."
    private const val UNKNOWN_UNDERWAY_FIL =
        "Nandito ako. Manatili ka kung saan ka pinakaligtas. Kung hindi mo pa nagagawa, pindutin ang Call " +
            "sa dialer mo para matawagan ang 911. Sabihin mo sa ilang salita kung ano'ng nangyayari — sunog, " +
            "may nasaktan, may nananakot sa'yo, baha — at sasabihin ko kung ano'ng gagawin."
    /**
     * Returned when no incident kind can be resolved, in the language detected from the utterance.
     */
    private const val UNAVAILABLE_EN =
        "My smart replies aren't working right now, so I can't chat properly. I can still help in an " +
            "emergency: press SOS, or tell me what's wrong — like \"there's a fire\" or \"tulong\"."
    private const val UNAVAILABLE_FIL =
        "Hindi gumagana ang smart replies ko ngayon, kaya hindi kita makakausap nang maayos. Pero " +
            "matutulungan pa rin kita sa emergency: pindutin ang SOS, o sabihin mo kung ano'ng " +
            "problema — gaya ng \"may sunog\" o \"tulong\"."
}
