/*
 * Stores a user's push token on that user's Firestore profile document, suspending until the write
 * completes.
 */
package com.peldetia.core.notifications

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class FirestorePushTokenRepository(
  private val firestore: FirebaseFirestore
) : PushTokenRepository {

  override suspend fun saveToken(userId: String, token: String) {
    // Merge changes only fcm_token and keeps the document's other fields; a failed write is thrown
    // by await.
    firestore.collection("users")
      .document(userId)
      .set(mapOf("fcm_token" to token), SetOptions.merge())
      .await()
  }
}
