/*
 * Holds where Gemini traffic goes: a REST base, a live websocket URL and a header supplier run on
 * each invocation. The factories build either a direct endpoint keyed by an API key or a worker
 * endpoint using a bearer ID token. Each returns null for unusable input.
 */
package com.peldetia.core.ai

import kotlinx.coroutines.runBlocking

class GeminiEndpoint(

    val restUrl: String,

    val liveUrl: String,

    val headers: () -> Map<String, String>,
) {
    companion object {
        const val GOOGLE_REST_URL =
            "https://generativelanguage.googleapis.com/v1beta/models"

        const val GOOGLE_LIVE_URL =
            "wss://generativelanguage.googleapis.com/ws/" +
                "google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"

        fun direct(apiKey: String): GeminiEndpoint? =
            if (apiKey.isBlank()) {
                null
            } else {
                GeminiEndpoint(
                    restUrl = GOOGLE_REST_URL,
                    liveUrl = GOOGLE_LIVE_URL,
                    headers = {
                        buildMap {
                            put("x-goog-api-key", apiKey)

                            // Package and certificate headers are sent only when a package name is
                            // set.
                            if (GeminiAppIdentity.packageName.isNotEmpty()) {
                                put("X-Android-Package", GeminiAppIdentity.packageName)
                                put("X-Android-Cert", GeminiAppIdentity.certificateSha1)
                            }
                        }
                    },
                )
            }

        fun worker(
            workerUrl: String,
            idToken: suspend () -> String?,
        ): GeminiEndpoint? {
            // Trailing slashes are dropped, so the appended paths never get a doubled slash.
            val base = workerUrl.trim().trimEnd('/')
            if (!base.startsWith("https://") && !base.startsWith("http://")) {
                return null
            }
            return GeminiEndpoint(
                restUrl = "$base/v1beta/models",
                liveUrl = base.replaceFirst("http", "ws") + "/live",
                headers = {
                    // Headers are read on IO threads, so waiting here for the token blocks no UI.
                    val token = runBlocking { idToken() } ?: throw GeminiNotReachableException("Not signed in")
                    mapOf("Authorization" to "Bearer $token")
                },
            )
        }
    }
}
