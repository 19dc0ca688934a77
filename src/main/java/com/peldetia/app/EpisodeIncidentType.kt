/*
 * Holds the episode's incident type in memory. Every assignment through the private setter calls
 * onChange, even when the value is the same. heard returns an undo closure, so a kind can be
 * applied tentatively and rolled back. chosen, restore and episodeEnded assign directly.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.IncidentType

/**
 * What this alert episode is about: the current incident type, reported to
 * [onChange] on every change.
 */
class EpisodeIncidentType(
    private val onChange: (IncidentType?) -> Unit = {},
) {
    // Every change is passed on to onChange.
    var current: IncidentType? = null
        private set(value) {
            field = value
            onChange(value)
        }

    /**
     * Takes a heard kind and returns an undo that puts back the kind that
     * was current before it. A null kind changes nothing, and its undo
     * does nothing.
     */
    fun heard(kind: IncidentType?): () -> Unit {
        // No assignment happens, so onChange is not called.
        if (kind == null) return {}
        val before = current
        current = kind
        // The undo captures the prior value. If it is called after a later change, it overwrites
        // that later kind too.
        return { current = before }
    }

    /**
     * The kind the person chose.
     */
    fun chosen(kind: IncidentType) {
        current = kind
    }

    /**
     * The current kind, unless it is unknown or OTHER.
     */
    fun alreadyKnownHelpKind(): IncidentType? =
        current?.takeIf { it != IncidentType.OTHER }

    /**
     * The episode has ended: the kind is cleared.
     */
    fun episodeEnded() {
        current = null
    }

    /**
     * Puts back a saved kind.
     */
    fun restore(kind: IncidentType?) {
        current = kind
    }
}
