package com.peldetia.app.screens.settings

/** The settings pages the Profile tab opens. */
enum class SettingsSection {
    General,
    Notifications,
    Voice,
    Activity,
    Privacy,
    About,
}
