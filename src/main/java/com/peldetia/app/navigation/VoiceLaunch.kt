/*
 * Names the places a voice turn is launched from; each value's route is the launch part of the
 * Listening route built by PeldetiaDestination.listeningRoute.
 */
package com.peldetia.app.navigation

enum class VoiceLaunch(val route: String) {
    // Press and hold on Home.
    HomePressAndHold("home_press_and_hold"),

    // Changing the spoken reply in the companion chat.
    CompanionChange("companion_change"),

    // The mic on the conversation list.
    ConversationsMic("conversations_mic"),
}
