package com.peldetia.designsystem.components

/**
 * The part of the day: morning, afternoon or evening.
 */
enum class PartOfDay { Morning, Afternoon, Evening }
