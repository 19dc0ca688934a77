/*
 * The app's own settings, kept in the "peldetia_app" SharedPreferences. Settings the screens watch
 * are StateFlows that start from the stored value and change when their setter writes; one-off
 * flags and the update-check record are plain reads. The reminder hours sit under
 * "check_in_reminder_hours", the key CheckInReminder.reschedule reads after a reboot.
 */
package com.peldetia.app.screens.settings

import android.content.SharedPreferences
import com.peldetia.app.AppUpdate
import com.peldetia.designsystem.components.PeldetiaMascotPreferences
import com.peldetia.designsystem.components.PeldetiaMotionMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Reads and writes the app's settings; one instance per process (AppGraph). */
class PeldetiaSettings(private val prefs: SharedPreferences) {

    // An unknown stored name falls back to System.
    private val _mascot = MutableStateFlow(
        PeldetiaMascotPreferences(
            motion = PeldetiaMotionMode.entries.firstOrNull { it.name == prefs.getString(KEY_MASCOT_MOTION, null) }
                ?: PeldetiaMotionMode.System,
        ),
    )
    val mascot: StateFlow<PeldetiaMascotPreferences> = _mascot.asStateFlow()

    /** False until the first welcome finishes; set back to false to show it again. */
    var welcomeCompleted: Boolean
        get() = prefs.getBoolean(KEY_WELCOME_COMPLETED, false)
        set(value) = prefs.edit().putBoolean(KEY_WELCOME_COMPLETED, value).apply()

    private val _welcomeTourPending = MutableStateFlow(prefs.getBoolean(KEY_WELCOME_TOUR_PENDING, false))
    val welcomeTourPending: StateFlow<Boolean> = _welcomeTourPending.asStateFlow()

    fun setWelcomeTourPending(pending: Boolean) {
        prefs.edit().putBoolean(KEY_WELCOME_TOUR_PENDING, pending).apply()
        _welcomeTourPending.value = pending
    }

    private val _wakePhraseEnabled = MutableStateFlow(prefs.getBoolean(KEY_WAKE_PHRASE, false))
    val wakePhraseEnabled: StateFlow<Boolean> = _wakePhraseEnabled.asStateFlow()

    fun setWakePhraseEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WAKE_PHRASE, enabled).apply()
        _wakePhraseEnabled.value = enabled
    }

    private val _voiceIdEnabled = MutableStateFlow(prefs.getBoolean(KEY_VOICE_ID, false))
    val voiceIdEnabled: StateFlow<Boolean> = _voiceIdEnabled.asStateFlow()

    fun setVoiceIdEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VOICE_ID, enabled).apply()
        _voiceIdEnabled.value = enabled
    }

    /** The Home Voice ID offer is made once. */
    val voiceIdOfferShown: Boolean
        get() = prefs.getBoolean(KEY_VOICE_ID_OFFER_SHOWN, false)

    fun setVoiceIdOfferShown() = prefs.edit().putBoolean(KEY_VOICE_ID_OFFER_SHOWN, true).apply()

    /** The hands-free tip on Home is shown once. */
    val handsFreeTipShown: Boolean
        get() = prefs.getBoolean(KEY_HANDS_FREE_TIP_SHOWN, false)

    fun setHandsFreeTipShown() = prefs.edit().putBoolean(KEY_HANDS_FREE_TIP_SHOWN, true).apply()

    /** The user's own all-clear text; null uses the built-in one. */
    private val _safeMessage = MutableStateFlow(prefs.getString(KEY_SAFE_MESSAGE, null))
    val safeMessage: StateFlow<String?> = _safeMessage.asStateFlow()

    fun setSafeMessage(message: String?) {
        prefs.edit().putString(KEY_SAFE_MESSAGE, message).apply()
        _safeMessage.value = message
    }

    /** 0 means no check-in reminder. */
    private val _checkInReminderHours = MutableStateFlow(prefs.getInt(KEY_CHECK_IN_REMINDER_HOURS, 0))
    val checkInReminderHours: StateFlow<Int> = _checkInReminderHours.asStateFlow()

    fun setCheckInReminderHours(hours: Int) {
        prefs.edit().putInt(KEY_CHECK_IN_REMINDER_HOURS, hours).apply()
        _checkInReminderHours.value = hours
    }

    /** A number that stands in for the station's during a test; null texts the real station. */
    val stationTestNumber: StateFlow<String?> =
        MutableStateFlow(prefs.getString(KEY_STATION_TEST_NUMBER, null)).asStateFlow()

    private val _profilePhotoUri = MutableStateFlow(prefs.getString(KEY_PROFILE_PHOTO_URI, null))
    val profilePhotoUri: StateFlow<String?> = _profilePhotoUri.asStateFlow()

    fun setProfilePhotoUri(uri: String?) {
        prefs.edit().putString(KEY_PROFILE_PHOTO_URI, uri).apply()
        _profilePhotoUri.value = uri
    }

    /** When version.json was last fetched, in epoch ms; 0 before the first check. */
    val lastUpdateCheck: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)

    internal fun rememberUpdateCheck(now: Long, update: AppUpdate) {
        prefs.edit()
            .putLong(KEY_LAST_UPDATE_CHECK, now)
            .putInt(KEY_UPDATE_CODE, update.versionCode)
            .putString(KEY_UPDATE_NAME, update.versionName)
            .putString(KEY_UPDATE_NOTES, update.notes)
            .putString(KEY_UPDATE_URL, update.url)
            .apply()
    }

    /** The update remembered by the last successful check, if any. */
    internal fun knownUpdateOrNull(): AppUpdate? {
        val code = prefs.getInt(KEY_UPDATE_CODE, 0).takeIf { it > 0 } ?: return null
        return AppUpdate(
            versionCode = code,
            versionName = prefs.getString(KEY_UPDATE_NAME, null) ?: return null,
            notes = prefs.getString(KEY_UPDATE_NOTES, null).orEmpty(),
            url = prefs.getString(KEY_UPDATE_URL, null) ?: return null,
        )
    }

    /** The version code last announced in a notification; 0 before the first. */
    val lastNotifiedUpdate: Int
        get() = prefs.getInt(KEY_LAST_NOTIFIED_UPDATE, 0)

    fun markUpdateNotified(versionCode: Int) =
        prefs.edit().putInt(KEY_LAST_NOTIFIED_UPDATE, versionCode).apply()

    private companion object {
        const val KEY_MASCOT_MOTION = "mascot_motion"
        const val KEY_WELCOME_COMPLETED = "welcome_completed"
        const val KEY_WELCOME_TOUR_PENDING = "welcome_tour_pending"
        const val KEY_WAKE_PHRASE = "wake_phrase_enabled"
        const val KEY_VOICE_ID = "voice_id_enabled"
        const val KEY_VOICE_ID_OFFER_SHOWN = "voice_id_offer_shown"
        const val KEY_HANDS_FREE_TIP_SHOWN = "hands_free_tip_shown"
        const val KEY_SAFE_MESSAGE = "safe_message"
        const val KEY_CHECK_IN_REMINDER_HOURS = "check_in_reminder_hours"
        const val KEY_STATION_TEST_NUMBER = "station_test_number"
        const val KEY_PROFILE_PHOTO_URI = "profile_photo_uri"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        const val KEY_UPDATE_CODE = "update_version_code"
        const val KEY_UPDATE_NAME = "update_version_name"
        const val KEY_UPDATE_NOTES = "update_notes"
        const val KEY_UPDATE_URL = "update_url"
        const val KEY_LAST_NOTIFIED_UPDATE = "last_notified_update"
    }
}
