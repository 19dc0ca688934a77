/*
 * Checks a reply against what the emergency snapshot says has really happened, before the reply is
 * shown or spoken. A reply claiming something the app cannot know (911 reached, help on the way or
 * arrived), or something the snapshot has not recorded (family texted), is Blocked; anything else
 * is Approved unchanged.
 */
package com.peldetia.core.ai

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.FamilyAlertFlowState

/** The outcome of [ResponseValidator.validate]. */
sealed interface ValidatedResponse {
    /** The reply makes no unbacked claim and may be shown or spoken as is. */
    data class Approved(val text: String) : ValidatedResponse

    /** The reply claims [claim], which the snapshot does not back. */
    data class Blocked(val text: String, val claim: String) : ValidatedResponse
}

/** The text to show or speak, or null when the reply was blocked. */
fun ValidatedResponse.toValidatedSpeechOrNull(): String? = when (this) {
    is ValidatedResponse.Approved -> text
    is ValidatedResponse.Blocked -> null
}

/**
 * Holds replies to the never-claim rules of the companion prompts. The app never learns that 911
 * answered or that help is coming, so those claims are always blocked; a claim that family was
 * texted stands only once the snapshot's family alert has succeeded.
 */
object ResponseValidator {
    private val reached911 = Regex(
        "\\b(911|emergency services|the police)\\b[^.!?]{0,30}\\b(has been|have been|was|were|is being)\\s+" +
            "(called|contacted|notified|alerted|reached)\\b|" +
            "\\bi('ve| have)?\\s+(called|contacted|notified|alerted|reached)\\s+(911|emergency services|the police)\\b|" +
            "\\b(tinawagan|natawagan)\\s+(ko\\s+)?(na\\s+)?(ang\\s+)?911\\b",
        RegexOption.IGNORE_CASE,
    )
    private val helpComing = Regex(
        "\\b(help|rescuers?|responders?|police|pulis|ambulance|ambulansya|firefighters|bumbero)\\s+" +
            "(is|are)\\s+(on\\s+(the|their|its)\\s+way|coming)\\b|" +
            "\\b(help|rescuers?|responders?|they)\\s+(has|have)\\s+arrived\\b|" +
            "\\b(parating|papunta)\\s+na\\b",
        RegexOption.IGNORE_CASE,
    )
    private val familyTold = Regex(
        "\\b(family|contacts|loved ones|circle|pamilya)\\b[^.!?]{0,30}\\b(has been|have been|were|was)\\s+" +
            "(notified|texted|alerted|told|messaged)\\b|" +
            "\\bi('ve| have)?\\s+(texted|notified|alerted|messaged)\\s+your\\s+(family|contacts|loved ones|circle)\\b",
        RegexOption.IGNORE_CASE,
    )

    fun validate(text: String, snapshot: EmergencySnapshot): ValidatedResponse {
        reached911.find(text)?.let { return ValidatedResponse.Blocked(text, it.value) }
        helpComing.find(text)?.let { return ValidatedResponse.Blocked(text, it.value) }
        // The one claim the app can back: its own family texts went out.
        if (snapshot.familyAlertFlowState != FamilyAlertFlowState.Succeeded) {
            familyTold.find(text)?.let { return ValidatedResponse.Blocked(text, it.value) }
        }
        return ValidatedResponse.Approved(text)
    }
}
