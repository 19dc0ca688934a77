/*
 * Process-wide holder for the package name and signing-certificate fingerprint attached to model
 * requests. Both stay empty until configure runs.
 */
package com.peldetia.core.ai

/**
 * Holds the signed application identity used for Gemini requests.
 */
object GeminiAppIdentity {
  /** Android package name of the app. */
  @Volatile var packageName: String = ""
    private set

  /** SHA-1 fingerprint of the app signing certificate. */
  @Volatile var certificateSha1: String = ""
    private set

  /**
   * Records the app's identity.
   *
   * @param packageName The Android package name.
   * @param certificateSha1 The app signing certificate SHA-1 fingerprint.
   */
  fun configure(packageName: String, certificateSha1: String) {
    // The two writes are separate, so a reader on another thread may briefly see the new package
    // with the old fingerprint.
    this.packageName = packageName
    this.certificateSha1 = certificateSha1
  }
}
