/*
 * Models the three kinds of slot an PeldetiaRing can show as a closed set.
 */
package com.peldetia.designsystem.components

/**
 * A single slot in the [PeldetiaRing]: an empty "add" circle, Peldetia's own
 * presence, or a family [Person].
 */
public sealed interface PeldetiaRingSlot {
    /**
     * onClick is nullable only here; a Person slot always needs one.
     */
    public data class Empty(val onClick: (() -> Unit)?) : PeldetiaRingSlot
    public data object Peldetia : PeldetiaRingSlot
    public data class Person(val name: String, val onClick: () -> Unit) : PeldetiaRingSlot
}
