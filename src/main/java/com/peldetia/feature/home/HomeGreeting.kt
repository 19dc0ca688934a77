package com.peldetia.feature.home

/**
 * The greeting shown at the top of Home.
 */
data class HomeGreeting(
    val salutation: String,
    val intro: String,
    val headline: String,
    val dayLabel: String = "",
    val note: String = "",
)
