package com.peldetia.app

/** The larger of two floats. */
internal fun largerOfFloats(a: Float, b: Float): Float = maxOf(a, b)
