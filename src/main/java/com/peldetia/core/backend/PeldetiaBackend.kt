/*
 * Builds the app's Firebase-backed dependency set in one place. resolve initializes the Firebase
 * app and can redirect Auth, Firestore and Functions to a local emulator host. It then wires every
 * repository, the emergency event publisher and the push token registrar to instances from that
 * same app. Callers branch on the sealed result: the fully wired Available bundle, or Unavailable
 * when initialization or construction throws. The only shared state is a process-wide flag that
 * limits emulator redirection to a single attempt.
 */
package com.peldetia.core.backend

import android.content.Context
import com.peldetia.core.backend.account.AccountDeletion
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.FirebaseAuthRepository
import com.peldetia.core.backend.emergency.EmergencyEventPublisher
import com.peldetia.core.backend.emergency.FirestoreEmergencyEventPublisher
import com.peldetia.core.backend.family.FamilyEmergencyViewRepository
import com.peldetia.core.backend.family.FirebaseFamilyEmergencyViewRepository
import com.peldetia.core.backend.household.FirestoreSafetyCircleRepository
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.core.backend.responder.FirestoreResponderLinkRepository
import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.notifications.FirebaseMessagingTokenSource
import com.peldetia.core.notifications.FirestoreNotificationEventRepository
import com.peldetia.core.notifications.FirestorePushTokenRepository
import com.peldetia.core.notifications.NotificationEventRepository
import com.peldetia.core.notifications.PushTokenRegistrar
import com.peldetia.core.notifications.PushTokenRepository
import com.peldetia.core.notifications.PushTokenSource
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

/** All the real-backend dependencies the app needs, or Unavailable when the Firebase backend
 *  cannot be set up. */
sealed interface PeldetiaBackend {

    /**
     * Returned for any thrown failure, whether in initializing the Firebase app or in building the
     * repositories, so callers never receive a partly built bundle.
     */
    data object Unavailable : PeldetiaBackend

    /**
     * accountDeletion defaults to null, so a bundle can be built without it, but resolve always
     * supplies one.
     */
    data class Available(
        val authRepository: AuthRepository,
        val safetyCircleRepository: SafetyCircleRepository,
        val emergencyEventPublisher: EmergencyEventPublisher,
        val notificationEventRepository: NotificationEventRepository,
        val pushTokenRegistrar: PushTokenRegistrar,
        val familyEmergencyViewRepository: FamilyEmergencyViewRepository,
        val responderLinkRepository: ResponderLinkRepository,
        val accountDeletion: AccountDeletion? = null,
    ) : PeldetiaBackend

    companion object {
        /**
         * Volatile, so a write by one thread is seen by later resolve calls on other threads; once
         * set it stays true for the life of the process.
         */
        @Volatile private var emulatorsConnected = false

        /**
         * Resolves the backend. A non-blank [emulatorHost] points Auth/Firestore/Functions at
         * the local Firebase Emulator Suite (connected once per process); blank keeps the
         * default endpoints.
         */
        fun resolve(context: Context, emulatorHost: String = ""): PeldetiaBackend {
            // Any failure to initialize Firebase leaves the backend Unavailable.
            val app = runCatching { FirebaseApp.initializeApp(context.applicationContext) }
                .getOrNull() ?: return Unavailable
            if (emulatorHost.isNotBlank() && !emulatorsConnected) {
                // Set before the connection attempt, so if the calls below throw, the failure is
                // swallowed and later resolve calls do not retry. A later call with a different
                // host is also ignored.
                emulatorsConnected = true
                runCatching {
                    // Each service gets its own fixed port on the same host. These redirections
                    // must run before the instances are used, which is why this block comes before
                    // any repository is built.
                    FirebaseAuth.getInstance(app).useEmulator(emulatorHost, 9099)
                    FirebaseFirestore.getInstance(app).useEmulator(emulatorHost, 8090)
                    FirebaseFunctions.getInstance(app).useEmulator(emulatorHost, 5001)
                }
            }
            // Every getInstance call below uses the same app, so all repositories share the
            // emulator redirection set up above. Any exception while constructing them turns the
            // whole result into Unavailable.
            return runCatching {
                // One repository instance is created and shared, so the push token registrar's
                // lambda reads the signed-in user id from it at each use instead of capturing a
                // value now.
                val auth = FirebaseAuthRepository(FirebaseAuth.getInstance(app))
                Available(
                    authRepository = auth,
                    safetyCircleRepository = FirestoreSafetyCircleRepository(
                        FirebaseFirestore.getInstance(app),
                        FirebaseFunctions.getInstance(app),
                    ),
                    emergencyEventPublisher =
                        FirestoreEmergencyEventPublisher(FirebaseFirestore.getInstance(app)),
                    notificationEventRepository = FirestoreNotificationEventRepository(
                        FirebaseFirestore.getInstance(app),
                        FirebaseFunctions.getInstance(app),
                    ),
                    familyEmergencyViewRepository =
                        FirebaseFamilyEmergencyViewRepository(FirebaseFunctions.getInstance(app)),
                    pushTokenRegistrar = PushTokenRegistrar(
                        currentUserId = { auth.currentUserId() },
                        tokenSource = FirebaseMessagingTokenSource(),
                        pushTokenRepository = FirestorePushTokenRepository(
                            FirebaseFirestore.getInstance(app),
                        ),
                    ),
                    responderLinkRepository =
                        FirestoreResponderLinkRepository(FirebaseFirestore.getInstance(app)),
                    accountDeletion = AccountDeletion(
                        FirebaseFirestore.getInstance(app),
                        FirebaseAuth.getInstance(app),
                    ),
                )
            }.getOrElse { Unavailable }
        }
    }
}
