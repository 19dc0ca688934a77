/*
 * Builds the instruction text sent with a nearby look-up, telling the reply to stay one short
 * sentence and point to the card instead of reading places aloud.
 */
package com.peldetia.core.ai

/**
 * The card note for one requested nearby look-up: the spoken answer stays a
 * short sentence, the places live on the card under it.
 */
fun nearbyCardNote(kind: NearbyKind): String {
    // HOSPITAL gives "hospitals", inserted mid-sentence.
    val what = kind.plural.lowercase()
    return "The app is showing the person a card under your reply with the $what closest " +
        "to them and a Google Maps link. Say in one short sentence that they are below. " +
        "Do not list names or addresses yourself. If they sound in danger right now, " +
        "add once, in a few words, to call 911."
}
