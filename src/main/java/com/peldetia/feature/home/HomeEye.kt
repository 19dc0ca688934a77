package com.peldetia.feature.home

/**
 * The eye states rendered on Home.
 */
enum class HomeEye { Open, Half, Winked }
