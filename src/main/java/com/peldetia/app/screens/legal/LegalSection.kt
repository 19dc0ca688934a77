package com.peldetia.app.screens.legal

/** One part of a legal document: a heading and what it says under it. */
data class LegalSection(
    val heading: String,
    val paragraphs: List<String>,
)
