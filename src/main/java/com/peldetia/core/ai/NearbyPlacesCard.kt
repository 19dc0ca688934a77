package com.peldetia.core.ai

/** The on-screen card: the places plus a "see more" search link. */
data class NearbyPlacesCard(
    val kind: NearbyKind,
    val places: List<NearbyPlace>,
    /** Search URL for "more like this". */
    val searchUrl: String,
)
