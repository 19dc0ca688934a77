/*
 * Each constant pairs a capitalised plural, lowercased for card notes, with the phrase used in a
 * place search.
 */
package com.peldetia.core.ai

/**
 * The nearby services a person can ask for, each with its display plural
 * and the term used to search for it.
 */
enum class NearbyKind(val plural: String, val searchTerm: String) {
    POLICE("Police stations", "police station"),
    HOSPITAL("Hospitals", "hospital"),
    FIRE("Fire stations", "fire station"),
}
