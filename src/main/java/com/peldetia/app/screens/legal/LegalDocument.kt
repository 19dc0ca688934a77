package com.peldetia.app.screens.legal

/** A structured legal page: short summary, heading-titled sections, last-updated date. */
data class LegalDocument(
    val title: String,
    val lastUpdated: String,
    val summary: String,
    val sections: List<LegalSection>,
)
