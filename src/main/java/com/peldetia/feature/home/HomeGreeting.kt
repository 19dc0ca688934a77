/*
 * Builds the Home greeting from the clock: homeGreetingFor maps partOfDay to one of three
 * salutation constants, derives the headline, day label and note from that salutation, and always
 * uses the fixed intro line.
 */
package com.peldetia.feature.home

import com.peldetia.designsystem.components.PartOfDay
import com.peldetia.designsystem.components.partOfDay
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale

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

private const val MORNING = "Good morning,"
private const val AFTERNOON = "Good afternoon,"
private const val EVENING = "Good evening,"
private const val INTRO = "I'm here with you."

/**
 * Composes the Home greeting for [now], using [partOfDay] to pick the salutation.
 *
 * The headline greets by [userName] when it is non-blank (trimmed), keeping the
 * salutation's comma. Otherwise it falls back to the salutation without its trailing
 * comma plus a period ("Good morning.").
 *
 * [day], when supplied, contributes an uppercased English weekday prefix to
 * [HomeGreeting.dayLabel] (e.g. "MONDAY · AFTERNOON"). When null, `dayLabel` is just
 * the uppercased time-of-day word ("AFTERNOON"). [HomeGreeting.note] is a
 * time-of-day wellness line.
 */
fun homeGreetingFor(
    now: LocalTime = LocalTime.now(),
    userName: String? = null,
    day: DayOfWeek? = null,
): HomeGreeting {
    val salutation = when (partOfDay(now)) {
        PartOfDay.Morning -> MORNING
        PartOfDay.Afternoon -> AFTERNOON
        PartOfDay.Evening -> EVENING
    }
    // Empty or whitespace-only names become null, so they take the nameless headline instead of
    // producing "Good morning, .".
    val name = userName?.trim()?.takeIf { it.isNotEmpty() }
    val headline = if (name != null) {
        "$salutation $name."
    } else {
        // Nameless fallback has no comma, so strip the one the salutation carries.
        "${salutation.removeSuffix(",")}."
    }
    // Matching on the salutation constant instead of calling partOfDay again keeps part and note
    // consistent with the headline; the else branch only ever sees EVENING.
    val part = when (salutation) {
        MORNING -> "MORNING"
        AFTERNOON -> "AFTERNOON"
        else -> "EVENING"
    }
    // Locale.ENGLISH keeps the weekday in English whatever the device locale; for example, FRIDAY
    // with an afternoon time gives "FRIDAY · AFTERNOON".
    val dayLabel = day?.let {
        "${it.getDisplayName(TextStyle.FULL, Locale.ENGLISH).uppercase()} · $part"
    } ?: part
    val note = when (salutation) {
        MORNING -> "Have a good morning!"
        AFTERNOON -> "Take it easy today"
        else -> "Rest well tonight"
    }
    return HomeGreeting(
        salutation = salutation,
        intro = INTRO,
        headline = headline,
        dayLabel = dayLabel,
        note = note,
    )
}
