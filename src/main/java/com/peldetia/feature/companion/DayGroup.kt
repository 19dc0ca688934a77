package com.peldetia.feature.companion

/** Which day bucket a session is grouped under, with the label shown in its header. */
enum class DayGroup(val label: String) { TODAY("Today"), YESTERDAY("Yesterday"), EARLIER("Earlier") }
