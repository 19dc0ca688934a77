/*
 * Names every screen of the navigation graph: each destination has the route it is registered
 * under and a title for menus. Destinations that take an argument keep the argument in their
 * route pattern ("fresh", "code", "index", "conversationId") and build a concrete route with
 * routeFor. all lists every destination once, in graph order.
 */
package com.peldetia.app.navigation

/**
 * The route is the pattern the graph registers, so it also equals the current back stack entry's
 * destination.route while that destination shows, whatever argument it was opened with.
 */
sealed class PeldetiaDestination(val route: String, val title: String) {
    object Welcome : PeldetiaDestination("welcome", "Welcome")
    object Onboarding : PeldetiaDestination("onboarding", "Getting started")
    object CreateAccount : PeldetiaDestination("create_account", "Create account")

    // fresh is true right after the account was created, and defaults to false.
    object VerifyEmail : PeldetiaDestination("verify_email?fresh={fresh}", "Verify email") {
        fun routeFor(fresh: Boolean): String = "verify_email?fresh=$fresh"
    }

    object LocationPermission : PeldetiaDestination("location_permission", "Location")
    object EmergencyProfile : PeldetiaDestination("emergency_profile", "Emergency profile")
    object MeetPeldetia : PeldetiaDestination("meet_peldetia", "Meet Peldetia")
    object Home : PeldetiaDestination("home", "Home")
    object SosChoice : PeldetiaDestination("sos_choice", "SOS")
    object EmergencyActive : PeldetiaDestination("emergency_active", "Emergency")
    object EmergencyCompanion : PeldetiaDestination("emergency_companion", "Companion")
    object Conversations : PeldetiaDestination("conversations", "Conversations")

    object ConversationDetail : PeldetiaDestination("conversation/{conversationId}", "Conversation") {
        fun routeFor(conversationId: String): String = "conversation/$conversationId"
    }

    object Listening : PeldetiaDestination("listening", "Listening")
    object Thinking : PeldetiaDestination("thinking", "Thinking")
    object Speaking : PeldetiaDestination("speaking", "Speaking")
    object Trouble : PeldetiaDestination("trouble", "Voice trouble")
    object Settings : PeldetiaDestination("settings", "Settings")
    object SettingsGeneral : PeldetiaDestination("settings/general", "General")
    object SettingsVoice : PeldetiaDestination("settings/voice", "Voice & memory")
    object SettingsVoiceTeach : PeldetiaDestination("settings/voice/teach", "Teach your voice")
    object SettingsNotifications : PeldetiaDestination("settings/notifications", "Notifications")
    object SettingsActivity : PeldetiaDestination("settings/activity", "Activity")
    object SettingsPrivacy : PeldetiaDestination("settings/privacy", "Privacy Center")
    object SettingsAbout : PeldetiaDestination("settings/about", "About & support")
    object Terms : PeldetiaDestination("legal/terms", "Terms of Service")
    object Privacy : PeldetiaDestination("legal/privacy", "Privacy Policy")
    object Cookies : PeldetiaDestination("legal/cookies", "Cookies Policy")
    object SafetyCircle : PeldetiaDestination("safety_circle", "Safety circle")
    object FamilyFriends : PeldetiaDestination("family_friends", "Family & friends")
    object AddContact : PeldetiaDestination("add_contact", "Add contact")

    // index is the contact's position in the emergency profile's contact list.
    object ContactEdit : PeldetiaDestination("contact_edit/{index}", "Edit contact") {
        fun routeFor(index: Int): String = "contact_edit/$index"
    }

    object CircleMembers : PeldetiaDestination("circle_members", "My circle")

    // code is the invite code of the circle to join.
    object JoinCircle : PeldetiaDestination("join_circle/{code}", "Join a circle") {
        fun routeFor(code: String): String = "join_circle/$code"
    }

    object JoinedCircle : PeldetiaDestination("joined_circle", "Joined circle")
    object QuickActions : PeldetiaDestination("quick_actions", "Quick actions")
    object SafetyFeatures : PeldetiaDestination("safety_features", "Safety features")
    object Paywall : PeldetiaDestination("paywall", "Peldetia+")

    companion object {
        // A getter, so the list is built after every object above exists.
        val all: List<PeldetiaDestination>
            get() = listOf(
                Welcome, Onboarding, CreateAccount, VerifyEmail, LocationPermission, EmergencyProfile,
                MeetPeldetia, Home, SosChoice, EmergencyActive, EmergencyCompanion,
                Conversations, ConversationDetail, Listening, Thinking, Speaking,
                Trouble, Settings, SettingsGeneral, SettingsVoice, SettingsVoiceTeach,
                SettingsNotifications, SettingsActivity, SettingsPrivacy, SettingsAbout, Terms,
                Privacy, Cookies, SafetyCircle, FamilyFriends, AddContact, ContactEdit,
                CircleMembers, JoinCircle, JoinedCircle, QuickActions, SafetyFeatures, Paywall,
            )

        // The Listening route with the place the voice turn was launched from.
        fun listeningRoute(launch: String): String = "${Listening.route}?launch=$launch"
    }
}
