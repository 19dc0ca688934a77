/*
 * Lists the seven activity states, ending in Completed or Failed.
 */
package com.peldetia.designsystem.components

/** What Peldetia is doing right now. */
enum class PeldetiaAction {
    Idle,
    Listening,
    Processing,
    Responding,
    Speaking,
    Completed,
    Failed,
}
