/*
 * Checks a published JSON version file for a build newer than the running one and opens its
 * download page. The flow is checkNow, then fetch, then parse, then isNewer. checkNow reads the
 * last check time and the remembered update from PeldetiaSettings, and writes them back only after a
 * fetch succeeds. Every failure along the way becomes null, so callers only ever see an update to
 * announce or nothing.
 */
package com.peldetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.peldetia.app.screens.settings.PeldetiaSettings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Non-coercive "a newer Peldetia is out" prompt. Reads the published
 * `version.json` at most every [CHECK_EVERY_MILLIS]. No network, a non-200
 * response, or a malformed file means "no news": this check must never throw.
 * A snooze keeps the prompt quiet for at most [LATER_MILLIS].
 */
internal object AppUpdateCheck {

    private const val VERSION_URL = "https://vendor.example/version.json"
    private const val DOWNLOAD_PAGE = "https://vendor.example/"

    /**
     * Twelve hours, which is 43,200,000 ms.
     */
    const val CHECK_EVERY_MILLIS = 12L * 60L * 60L * 1000L
    /**
     * Twenty-four hours, which is 86,400,000 ms.
     */
    const val LATER_MILLIS = 24L * 60L * 60L * 1000L

    /**
     * Only ever send the user to a site on this list; any other `url` in
     * `version.json` falls back to [DOWNLOAD_PAGE].
     */
    private val TRUSTED_SITES = listOf(
        DOWNLOAD_PAGE,
        "https://www.vendor.example/",
        "https://mirror.example/",
    )

    /** Where [fetch] asks instead of [VERSION_URL], when set (e.g. a server on this machine). */
    @Volatile
    var urlOverride: String? = null

    /** Fetch `version.json`. Returns null on any failure; never throws. */
    fun fetch(): AppUpdate? =
        runCatching {
            // The connect and read timeouts are 5 seconds each, so an unreachable host costs a few
            // seconds on the calling thread.
            val connection = (URL(urlOverride ?: VERSION_URL).openConnection() as HttpURLConnection)
                .apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    setRequestProperty("Cache-Control", "no-cache")
                }
            try {
                // A non-200 status exits the runCatching block with null. The finally block still
                // disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                // The body is cut to 4,000 characters. A longer file whose object does not close
                // within that length fails to parse, and the result is null.
                parse(connection.inputStream.bufferedReader().use { it.readText() }.take(4_000))
            } finally {
                connection.disconnect()
            }
        }.getOrNull()

    /**
     * Pure parse, separate from the fetch, so it is unit-testable without a
     * socket: an unparseable file, a missing versionCode, or a nonpositive one
     * all mean "no news" (null).
     */
    internal fun parse(json: String): AppUpdate? =
        runCatching {
            val root = JSONObject(json)
            // getInt throws when the key is missing or not numeric, and runCatching turns that
            // into null. A versionCode of 0 or less is also null.
            val code = root.getInt("versionCode").takeIf { it > 0 } ?: return@runCatching null
            // The url is kept only when it begins with one of the listed prefixes. A missing url
            // or any other one becomes DOWNLOAD_PAGE.
            val url = root.optString("url").let { candidate ->
                if (TRUSTED_SITES.any { candidate.startsWith(it) }) candidate else DOWNLOAD_PAGE
            }
            // The versionName is capped at 20 characters, and a blank one reads "newer". The notes
            // are trimmed and capped at 140 characters.
            AppUpdate(
                versionCode = code,
                versionName = root.optString("versionName").take(20).ifBlank { "newer" },
                notes = root.optString("notes").trim().take(140),
                url = url,
            )
        }.getOrNull()

    /**
     * Should the prompt show? Only for a version code strictly greater than
     * [runningCode]; equal or lower: no.
     */
    fun isNewer(update: AppUpdate?, runningCode: Int = BuildConfig.VERSION_CODE): Boolean =
        update != null && update.versionCode > runningCode

    /** Open the vouched download page in the browser. Best-effort. */
    fun open(context: Context, update: AppUpdate) {
        // Any failure is swallowed, for example when no app handles ACTION_VIEW. NEW_TASK is set
        // because the context need not be an Activity.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Returns the update to announce, or null to stay quiet. Unless [force]d,
     * the site is only asked when a check is due; otherwise, or when the fetch
     * fails, the remembered update is used. A fetched update is remembered
     * together with the check time.
     */
    fun checkNow(
        settings: PeldetiaSettings,
        force: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): AppUpdate? {
        // Example: a last check at 1,000 ms and now at 43,201,000 ms gives a difference of exactly
        // twelve hours, so the check is due. A last check later than now also counts as due.
        if (!force && !dueForCheck(settings.lastUpdateCheck, now)) {
            // Rate-limited: do not ask, but a remembered update may still be worth saying.
            return known(settings)
        }
        // A failed fetch leaves lastUpdateCheck unchanged, so the next call asks the site again
        // instead of waiting twelve hours.
        val fetched = fetch() ?: return known(settings)
        // The fetch is stored even when it is not newer, and known filters it out later.
        settings.rememberUpdateCheck(now, fetched)
        // The comparison uses isNewer's default runningCode.
        return fetched.takeIf(AppUpdateCheck::isNewer)
    }

    /** The remembered update, if it is newer than the running build. */
    private fun known(settings: PeldetiaSettings): AppUpdate? =
        settings.knownUpdateOrNull()?.takeIf(AppUpdateCheck::isNewer)

    /** Has the check interval elapsed (or the clock jumped backwards)? */
    fun dueForCheck(lastCheck: Long, now: Long): Boolean =
        now - lastCheck >= CHECK_EVERY_MILLIS || lastCheck > now

    /**
     * Is a snooze lasting until [until] still in force? A snooze reaching more
     * than [LATER_MILLIS] ahead (the clock was set back) no longer counts, so
     * it cannot silence the prompt for longer than that.
     */
    fun snoozed(until: Long, now: Long): Boolean =
        now < until && until - now <= LATER_MILLIS
}
