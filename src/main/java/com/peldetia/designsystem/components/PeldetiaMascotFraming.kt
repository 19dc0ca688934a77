package com.peldetia.designsystem.components

/**
 * How the mascot portrait is framed: `Bust` shows head and chest; `Face` is a
 * close-up.
 */
enum class PeldetiaMascotFraming { Bust, Face }
