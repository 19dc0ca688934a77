package com.peldetia.app

// Logcat tag for the reasons a Google sign-in fails.
// Read it with `adb logcat -s PeldetiaGoogleSignIn`.
internal const val GOOGLE_SIGN_IN_TAG = "PeldetiaGoogleSignIn"
