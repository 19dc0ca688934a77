package com.peldetia.feature.home

/** A navigation target: its route and display title. */
data class NavigableDestination(val route: String, val title: String)
