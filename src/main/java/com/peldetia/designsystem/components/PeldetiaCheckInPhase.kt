/*
 * The steps of one check-in as the toast shows them: asked, on its way, delivered, or not sent.
 */
package com.peldetia.designsystem.components

/** Where the current check-in stands; the toast reads nothing else about it. */
enum class PeldetiaCheckInPhase { Idle, Sending, Done, Failed }
