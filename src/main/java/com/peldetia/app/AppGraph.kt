/*
 * Builds the process's shared objects once and hands the same instance to every caller of get.
 * Eager properties initialize in declaration order, so each may use the ones above it: database,
 * controller, backend and the auth source it implies, repositories, settings, then the episode
 * that receives them all. Voice ID and the reply limit are built lazily on first use.
 */
package com.peldetia.app

import android.content.Context
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.ai.DailyReplyLimit
import com.peldetia.core.ai.ReplyCountStore
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.LocalAuthRepository
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.SharedPrefsPermissionRequestHistory

/** Process-wide dependency graph, created once per application. */
class AppGraph private constructor(context: Context) {
    /**
     * Only the application context is kept, so an activity passed to get is not held by the graph.
     */
    private val app = context.applicationContext
    val database = PeldetiaDatabase.getInstance(app)
    val emergencyController = DefaultEmergencyController(
        app,
        RoomEmergencyStateSnapshotRepository(database.emergencyStateSnapshotDao()),
    )

    val backend: PeldetiaBackend = PeldetiaBackend.resolve(app, emulatorHost = BuildConfig.FIREBASE_EMULATOR_HOST)

    /**
     * An Available backend supplies its own auth repository; otherwise a local repository on the
     * app context is used.
     */
    val authRepository: AuthRepository =
        when (val present = backend) {
            is PeldetiaBackend.Available -> present.authRepository
            PeldetiaBackend.Unavailable -> LocalAuthRepository(app)
        }

    val profileRepository = RoomEmergencyProfileRepository(database.userDao())
    val emergencyEventRepository = RoomEmergencyEventRepository(database.emergencyEventDao())

    /** One settings store per process. */
    val settings = PeldetiaSettings(
        app.getSharedPreferences(
            "peldetia_app",
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * Created on first access only.
     */
    val voiceIdController by lazy {
        VoiceIdController(app, settings, "https://voice-models.example/models/voice-id-v1.onnx")
    }

    /** Daily AI reply limit: 16 replies per user key. */
    val dailyReplyLimit: DailyReplyLimit by lazy {
        val usagePrefs = app.getSharedPreferences("peldetia_ai_usage", Context.MODE_PRIVATE)
        // Cap and key are lambdas, so the current user is read on each call, and a signed-out user
        // counts under guest.
        DailyReplyLimit(
            limitPerDay = { 16 },
            store = object : ReplyCountStore {
                override fun read(key: String) = usagePrefs.getInt(key, 0)

                override fun write(key: String, count: Int) {
                    val editor = usagePrefs.edit()
                    // Before writing, every other stored entry is dropped unless its text after
                    // the first '|' matches the key's. Writing "a|x" removes "b|y" but keeps
                    // "b|x", and a key without '|' is compared whole.
                    usagePrefs.all.keys
                        .filter { it != key && it.substringAfter('|') != key.substringAfter('|') }
                        .forEach { editor.remove(it) }
                    // The removals and the new count go into one editor and are applied together.
                    editor.putInt(key, count).apply()
                }
            },
            userKey = { authRepository.currentUserId() ?: "guest" },
        )
    }

    val permissionHistory = SharedPrefsPermissionRequestHistory(app)

    /** The emergency pipeline. */
    val episode: EmergencyEpisode =
        EmergencyEpisode(
            context = app,
            emergencyController = emergencyController,
            authRepository = authRepository,
            profileRepository = profileRepository,
            emergencyEventRepository = emergencyEventRepository,
            backend = backend,
            settings = settings,
            permissionChecker = AndroidPermissionChecker(app, activity = null, history = permissionHistory),
        )

    companion object {
        @Volatile
        private var instance: AppGraph? = null

        // The first read skips locking once the graph exists, and the second check inside the lock
        // stops two threads from each building a graph.
        fun get(context: Context): AppGraph =
            instance ?: synchronized(this) {
                instance ?: AppGraph(context).also { instance = it }
            }
    }
}
