/*
 * Turns a millisecond timestamp into wording based on whole minutes elapsed, with steps at one
 * minute, one hour, one day and two days.
 */
package com.peldetia.feature.safetycircle

private const val MINUTE_MS = 60_000L
private const val HOUR_MINUTES = 60L
private const val DAY_MINUTES = 24 * HOUR_MINUTES

/**
 * A plain-language account of a circle connection's last check-in.
 *
 * The function takes [now] rather than reading the clock itself.
 */
fun describeCheckIn(checkedInAt: Long?, now: Long): String {
    if (checkedInAt == null) return "Hasn't checked in yet"

    // Future timestamps clamp to zero and read as just now, and the division rounds down, so
    // 119,999 ms counts as 1 minute.
    val minutesAgo = ((now - checkedInAt).coerceAtLeast(0L)) / MINUTE_MS
    return when {
        minutesAgo < 1 -> "Checked in just now"
        minutesAgo < HOUR_MINUTES -> "Checked in $minutesAgo min ago"
        minutesAgo < DAY_MINUTES -> {
            val hours = minutesAgo / HOUR_MINUTES
            "Checked in $hours ${if (hours == 1L) "hour" else "hours"} ago"
        }
        // 1440 to 2879 minutes, meaning any 24 to 48 hours ago rather than the previous calendar
        // day.
        minutesAgo < 2 * DAY_MINUTES -> "Checked in yesterday"
        else -> "Checked in ${minutesAgo / DAY_MINUTES} days ago"
    }
}
