package com.peldetia.feature.companion

/**
 * The companion's shared listening state: listening, paused, not hearing conversation, or
 * blocked from using the microphone.
 */
enum class ListeningState { Listening, Paused, NotHeard, MicBlocked }
