/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which is not
 * served here. The callables the app calls are answered in-process from the stand-in Firestore and
 * Auth of the same FirebaseApp, as the signed-in user:
 * - getFamilyEmergencyView {eventId}: the event of a circle owner, for the owner or an ACTIVE
 *   member of the owner's circle (anyone else gets PERMISSION_DENIED), with its latest location;
 * - confirmNotificationDelivery {eventId, notificationEventId}: the recipient marks the
 *   notification CONFIRMED;
 * - findUserByEmail {email}: the account id behind an e-mail address.
 * Only the members the app calls are here. Every call answers with an already finished Task.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.IdentityHashMap

/**
 * One instance per FirebaseApp is kept by getInstance, and getHttpsCallable hands out a reference
 * whose call runs the name through the dispatch in call, then wraps the returned value or any
 * thrown error in a Task.
 */
class FirebaseFunctions private constructor(val app: FirebaseApp) {


    // The data stays in this process; there is no emulator to reach.
    fun useEmulator(host: String, port: Int) = Unit

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    internal fun call(name: String, data: Any?): Any? {
        val caller = FirebaseAuth.getInstance(app).currentUser?.uid
            ?: throw FirebaseFunctionsException("Sign in first.", FirebaseFunctionsException.Code.UNAUTHENTICATED, null)
        val args = data as? Map<*, *> ?: emptyMap<String, Any?>()
        val firestore = FirebaseFirestore.getInstance(app)
        return when (name) {
            "getFamilyEmergencyView" -> familyEmergencyView(firestore, caller, args["eventId"] as? String ?: invalid("eventId"))
            "confirmNotificationDelivery" -> confirmDelivery(
                firestore,
                caller,
                args["eventId"] as? String ?: invalid("eventId"),
                args["notificationEventId"] as? String ?: invalid("notificationEventId"),
            )
            "findUserByEmail" -> FirebaseAuth.getInstance(app).find((args["email"] as? String ?: invalid("email")).trim().lowercase())
                ?.let { mapOf("uid" to it.uid) }
                ?: throw FirebaseFunctionsException("No account with that email.", FirebaseFunctionsException.Code.NOT_FOUND, null)
            else -> throw FirebaseFunctionsException("No function $name.", FirebaseFunctionsException.Code.NOT_FOUND, null)
        }
    }

    private fun familyEmergencyView(firestore: FirebaseFirestore, caller: String, eventId: String): Map<String, Any?> {
        val event = firestore.collection("emergencyEvents").document(eventId).get().result
        val owner = event.getString("user_id") ?: denied()
        if (owner != caller) {
            val household = firestore.collection("users").document(owner).get().result.getString("household_id") ?: denied()
            val member = firestore.collection("households").document(household).collection("members").document(caller).get().result
            if (member.getString("status") != "ACTIVE") denied()
        }
        val latest = event.reference.collection("locationEvents").get().result.documents
            .maxByOrNull { (it.get("created_at") as? Timestamp)?.toDate()?.time ?: 0L }
        return mapOf(
            "incidentType" to event.getString("incident_type"),
            "time" to (event.getLong("created_at_device") ?: (event.get("created_at") as? Timestamp)?.toDate()?.time),
            "status" to event.getString("status"),
            "location" to latest?.let { mapOf("latitude" to it.getDouble("latitude"), "longitude" to it.getDouble("longitude")) },
            "ownerName" to event.getString("owner_name"),
        )
    }

    private fun confirmDelivery(firestore: FirebaseFirestore, caller: String, eventId: String, notificationEventId: String): Any? {
        val notification = firestore.collection("emergencyEvents").document(eventId)
            .collection("notificationEvents").document(notificationEventId)
        val snapshot = notification.get().result
        if (!snapshot.exists()) throw FirebaseFunctionsException("No such notification.", FirebaseFunctionsException.Code.NOT_FOUND, null)
        if (snapshot.getString("recipient_id") != caller) denied()
        notification.update(mapOf("status" to "CONFIRMED", "confirmed_at" to FieldValue.serverTimestamp())).result
        return null
    }

    private fun denied(): Nothing =
        throw FirebaseFunctionsException("Not yours to see.", FirebaseFunctionsException.Code.PERMISSION_DENIED, null)

    private fun invalid(field: String): Nothing =
        throw FirebaseFunctionsException("Missing $field.", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFunctions =
            synchronized(instances) { instances.getOrPut(app) { FirebaseFunctions(app) } }
    }
}

class HttpsCallableReference internal constructor(
    private val functions: FirebaseFunctions,
    private val name: String,
) {
    /**
     * The Task is already complete when returned because the work runs on the calling thread,
     * whereas the library's Task completes later, after its HTTPS request returns.
     */
    fun call(data: Any?): Task<HttpsCallableResult> =
        try {
            Tasks.forResult(HttpsCallableResult(functions.call(name, data)))
        } catch (e: FirebaseFunctionsException) {
            Tasks.forException(e)
        } catch (e: Exception) {
            Tasks.forException(FirebaseFunctionsException(e.message ?: "INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null))
        }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any?) : FirebaseException(message) {
    /**
     * The library's Code enum has more values, such as OK, CANCELLED and UNAVAILABLE; this stub
     * declares only the five it throws.
     */
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, UNAUTHENTICATED, INTERNAL }
}
