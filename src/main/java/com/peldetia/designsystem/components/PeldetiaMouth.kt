package com.peldetia.designsystem.components

/** Mouth shape of the mascot. */
enum class PeldetiaMouth { Closed, Small, Open, Round }
