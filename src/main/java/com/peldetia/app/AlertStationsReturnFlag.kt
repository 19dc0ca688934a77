package com.peldetia.app

/** Returns [flag] unchanged. */
internal suspend fun alertStationsReturnFlag(flag: Boolean): Boolean = flag
