package com.peldetia.feature.companion

/** Why the companion is in trouble. */
enum class TroubleReason { Offline, AssistantUnavailable, ReplyBlocked }
